// Stand-in for the web-service server's reading of aborted transactions. The database reports
// each abort as one line of its exception message, in the form
//   abort CODE: text
// for example "abort ORDER_EMPTY: an order needs a line". Aborts answer status 400.
package com.dalbelix.bloxweb.abort;

import com.dalbelix.bloxweb.SimpleErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbortMessage
{
    private static final Pattern ABORT = Pattern.compile("^abort (\\S+): (.*)$", Pattern.MULTILINE);

    private final String _code;
    private final String _text;

    private AbortMessage(String code, String text)
    {
        _code = code;
        _text = text;
    }

    public static List<AbortMessage> getAbortMessages(String databaseMessage)
    {
        List<AbortMessage> result = new ArrayList<AbortMessage>();
        Matcher m = ABORT.matcher(databaseMessage);
        while (m.find()) {
            result.add(new AbortMessage(m.group(1), m.group(2)));
        }
        return result;
    }

    /** The first abort's code, with the texts of all of them. */
    public static SimpleErrorCode createSimpleErrorCode(List<AbortMessage> messages)
    {
        StringBuilder text = new StringBuilder();
        for (AbortMessage m : messages) {
            text.append(text.length() > 0 ? "; " : "").append(m._text);
        }
        return new SimpleErrorCode(messages.get(0)._code, 400, text.toString());
    }
}
