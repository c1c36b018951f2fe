// Stand-in for the web-service server's ConnectBlox helpers: builds the database commands and
// sends requests to the stand-in database.
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.Database;

public class ConnectBloxUtils
{
    /** Imports the control request. */
    public static BloxCommand.Command buildImportProtoBuf(byte[] controlRequest)
    {
        return buildImportProtoBuf(HttpControlUtils.PROTOCOL, "Request", controlRequest);
    }

    public static BloxCommand.Command buildImportProtoBuf(String protocol, String typeName, byte[] data)
    {
        return BloxCommand.Command.newBuilder()
                .setImportProtobuf(BloxCommand.ImportProtoBuf.newBuilder()
                        .setProtocol(protocol).setTypeName(typeName).setData(ByteString.copyFrom(data)))
                .build();
    }

    public static BloxCommand.Command buildExecInactiveBlock(String name)
    {
        return BloxCommand.Command.newBuilder()
                .setExecInactive(BloxCommand.ExecInactiveBlock.newBuilder().setName(name))
                .build();
    }

    public static BloxCommand.Command buildQueryPredicate(BloxCommand.DeltaModifier delta, String predicate)
    {
        return BloxCommand.Command.newBuilder()
                .setQueryPredicate(BloxCommand.QueryPredicate.newBuilder().setPredicate(predicate).setDelta(delta))
                .build();
    }

    public static ListenableFuture<ConnectBlox.Response> callAsync(ConnectBlox.Request request)
    {
        return Database.call(request);
    }
}
