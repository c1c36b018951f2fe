/*
 * Converts JSON between Jackson token streams and a flat JsonMessage, in which each JSON value
 * becomes one entry across parallel lists of id, parent id, key, type and text value. Reading
 * walks the tokens depth-first and numbers entries in visiting order from 1. Each recursive
 * parseObject/parseArray call passes back the last id it used, so numbering continues after a
 * nested value. Writing relies on that pre-order layout: a container's descendants follow it
 * contiguously, so writeObject and writeArray consume the following entries while their parent id
 * equals the container's id, then return the last index consumed.
 */
package com.dalbelix.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dalbelix.json.JsonSchema.JsonMessage;
import com.dalbelix.json.JsonSchema.JsonMessageArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class JsonSerializer {

  /**
   * Accepts a parser positioned at or before a START_OBJECT and leaves it on the matching
   * END_OBJECT, which lets readArray step to the next element with one nextToken call. The root is
   * always entry id 1 with parent 0, so every top-level field gets parent 1.
   */
  public JsonMessage read(JsonParser p) throws IOException {
      
    // A fresh parser has no current token yet, while one already inside a stream (as when called
    // from readArray) must not be advanced past its START_OBJECT.
    if (!p.hasCurrentToken()) {
      p.nextToken();
    }
    if (p.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new IOException("Expected data to start with an Object");
    }
    JsonMessage.Builder builder = JsonMessage.newBuilder();
    // Parent node is the root
    builder.addId(1).addParentId(0).addKey("0").addType(JsonMessage.ValueType
        .OBJECT ).addValue("");
    // Parent id for direct child is 1    
    parseObject(p, builder, 1);        
    return builder.build();
  }  
    
  /**
   * Expects an object whose fields each hold an array of objects: {"t":[{...},{...}]} yields two
   * messages, each stamped with message type "t".
   */
  public JsonMessageArray readArrays(JsonParser p) throws IOException {
     
    if (!p.hasCurrentToken()) {
      p.nextToken();
    }
    if (p.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new IOException("Expected data to start with an Object");
    }
    JsonMessageArray.Builder arrBuilder = JsonMessageArray.newBuilder();
    p.nextToken();  
    while (p.getCurrentToken() !=  JsonToken.END_OBJECT) {                
      String messageType = p.getCurrentName();
      p.nextToken();
      if (messageType != null) {
        for (JsonMessage m : readArray(p)) {  
          arrBuilder.addMessage(m.toBuilder().setMessageType(messageType).build());
        }        
      }
      // Moves from the END_ARRAY that readArray stopped on to the next field name or the closing
      // END_OBJECT.
      p.nextToken();
    }
    return arrBuilder.build();
  }
  
  /**
   * Every element must be an object, since read throws on anything else; an empty array yields an
   * empty list.
   */
  public List<JsonMessage> readArray(JsonParser p) throws IOException {

    if (!p.hasCurrentToken()) {
      // Begin with the start array token    
      p.nextToken();      
    }
    if (p.getCurrentToken() != JsonToken.START_ARRAY) {
      throw new IOException("Expected batch data to start with an Array");
    }    
    
    List<JsonMessage> messageList = new ArrayList<JsonMessage>();
    p.nextToken();  
    while (p.getCurrentToken() !=  JsonToken.END_ARRAY) {                
      messageList.add(read(p));       
      // read left the parser on the element's END_OBJECT, so this lands on the next START_OBJECT
      // or the closing END_ARRAY.
      p.nextToken();
    }
    return messageList;
  }
  
  /**
   * Appends one entry per field of the object at the current START_OBJECT, all with parent_id as
   * parent, and returns the highest id used, including ids taken by nested values. Example:
   * {"a":1,"b":{"c":true},"d":2} under root 1 gives a=2, b=3, c=4 with parent 3, then d=5 because
   * the nested call returned 4. The parser ends on END_OBJECT.
   */
  private int parseObject(JsonParser p, JsonMessage.Builder builder, int parent_id) 
      throws IOException {

    if (p.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new IOException("Expected data to start with an Object");
    }    
    
    // Parent is the last id of the parsed element         
    int this_id = parent_id;
    while (p.nextToken() != JsonToken.END_OBJECT) { 
      // id of the next element, following the last id used so far
      this_id = nextId(this_id);
      builder.addId(this_id);
      builder.addParentId(parent_id);
      builder.addKey(p.getCurrentName());
      
      // parse value type      
      JsonToken token = p.nextToken(); 
      
      // Number and boolean values keep their source text, which write parses back, while
      // containers and null store an empty value.
      switch (token) {
        case VALUE_STRING:
          builder.addType(JsonMessage.ValueType.STRING).addValue( p.getText() );
          break;
        case VALUE_NUMBER_INT:
          builder.addType(JsonMessage.ValueType.INTEGER).addValue( p.getText() );
          break;
        case VALUE_NUMBER_FLOAT:
          builder.addType(JsonMessage.ValueType.FLOAT).addValue( p.getText() );
          break;
        case VALUE_FALSE:
        case VALUE_TRUE:
          builder.addType(JsonMessage.ValueType.BOOLEAN).addValue( p.getText() );
          break;
        case START_OBJECT:
          builder.addType(JsonMessage.ValueType.OBJECT).addValue( "" );
          // Taking the returned id keeps this_id ahead of every entry the nested object added, so
          // the next sibling's id is not reused.
          this_id = parseObject(p, builder, this_id);
          break;
        case START_ARRAY:
          builder.addType(JsonMessage.ValueType.ARRAY).addValue( "" );
          this_id = parseArray(p, builder, this_id);
          break;    
        case VALUE_NULL:
          builder.addType(JsonMessage.ValueType.NULL).addValue( "" );
          break; 
      }     
    }    
    return this_id;
  }
  
  /**
   * Numbers entries like parseObject, but elements have no field name, so keys are the positions
   * "0", "1" and so on. Here the token reached by nextToken is already the value.
   */
  private int parseArray(JsonParser p, JsonMessage.Builder builder, int parent_id) 
      throws IOException {
    
    // Check if start of array  
    if (p.getCurrentToken() != JsonToken.START_ARRAY) {
      throw new IOException("Expected data to start with an Array");
    }
    
    int key_count = 0;
    // Parent is the last id of the parsed element         
    int this_id = parent_id;
    while (p.nextToken() != JsonToken.END_ARRAY) {         
              
      // id of the next element, following the last id used so far
      this_id = nextId(this_id);
      builder.addId(this_id);
      builder.addParentId(parent_id);
      builder.addKey(Integer.toString(key_count));      
      
      JsonToken token = p.getCurrentToken();
      switch (token) {
        case VALUE_STRING:
          builder.addType(JsonMessage.ValueType.STRING).addValue( p.getText() );
          break;
        case VALUE_NUMBER_INT:
          builder.addType(JsonMessage.ValueType.INTEGER).addValue( p.getText() );
          break;
        case VALUE_NUMBER_FLOAT:
          builder.addType(JsonMessage.ValueType.FLOAT).addValue( p.getText() );
          break;
        case VALUE_FALSE:
        case VALUE_TRUE:
          builder.addType(JsonMessage.ValueType.BOOLEAN).addValue( p.getText() );
          break;
        case START_OBJECT:
          builder.addType(JsonMessage.ValueType.OBJECT).addValue( "" );
          this_id = parseObject(p, builder, this_id);            
          break;
        case START_ARRAY:
          builder.addType(JsonMessage.ValueType.ARRAY).addValue( "" );
          this_id = parseArray(p, builder, this_id);            
          break;     
        case VALUE_NULL:
          builder.addType(JsonMessage.ValueType.NULL).addValue( "" );
          break;     
      }      
      // Counts positions, not ids, so entries nested inside an element do not shift the keys of
      // its siblings.
      key_count++;  
    }    
    
    return this_id;
  }
  
  /**
   * Index 0 is the root entry that read creates, so writing from it emits the whole tree.
   */
  public void write(JsonGenerator g, JsonMessage message) throws IOException {
    writeObject(g, message, 0);
  }

  public void write(JsonGenerator g, List<JsonMessage> messages) throws IOException {
    g.writeStartArray();
    for (JsonMessage m : messages) {
      writeObject(g, m, 0);
    }
    g.writeEndArray();
  }
  
  /**
   * Message types set by readArrays are not written; the output is one array holding all messages.
   */
  public void write(JsonGenerator g, JsonMessageArray messages) throws IOException {
    write(g,messages.getMessageList());
  }
  
  /**
   * Emits the object at entry index with its fields and returns the index of the last entry
   * consumed, so the caller resumes after the whole subtree. Tracing the parseObject example: from
   * index 0 (id 1) it writes a, recurses at index 2 (id 3), writes c at index 3, stops because
   * entry 4 has parent 1, returns 3, and the outer loop then writes d.
   */
  private int writeObject(JsonGenerator g, JsonMessage message, int index) 
      throws IOException {
    if (message.getType(index) != JsonMessage.ValueType.OBJECT) {
      throw new IOException("Expected an Object type");
    }  
    
    // Begin writing the object
    long parent_id = message.getId(index);
    int i = index;
    g.writeStartObject();
    
    // Iterate until parent ids dont match
    while (i + 1 < message.getParentIdCount()) {
      // The first following entry with a different parent closes this object; entries of nested
      // containers were already skipped because the recursive call returned their last index.
      if (parent_id != message.getParentId(i + 1)) {
        // end of object
        break;
      } else {        
        i++;
        switch (message.getType(i)) {          
          case STRING:
            // Text field
            g.writeStringField(message.getKey(i), message.getValue(i));
            break;
          // Parsing the stored text as BigInteger or BigDecimal keeps numbers of any size exact;
          // text that is not a number throws NumberFormatException.
          case INTEGER:
            // Number field
            g.writeNumberField(message.getKey(i),
                new BigInteger(message.getValue(i)));    
            break;
          case FLOAT:
            // Number field
            g.writeNumberField(message.getKey(i),
                new BigDecimal(message.getValue(i)));    
            break;
          // Any text other than "true", compared ignoring case, becomes false.
          case BOOLEAN:
            // Boolean field
            g.writeBooleanField(message.getKey(i), 
                Boolean.parseBoolean(message.getValue(i)));
            break;
          case OBJECT:
            // Recursive object
            g.writeFieldName(message.getKey(i));        
            i = writeObject(g, message, i);
            break;
          case ARRAY:
            // Recursive array
            g.writeFieldName(message.getKey(i));        
            i = writeArray(g, message, i);
            break;
          case NULL:
            g.writeNullField(message.getKey(i));  
        }
      }
    }
    
    g.writeEndObject();
    return i;
  }
  
  /**
   * Mirrors writeObject but writes bare values and ignores the stored position keys, so element
   * order comes only from entry order.
   */
  private int writeArray(JsonGenerator g, JsonMessage message, int index)
      throws IOException {
    if (message.getType(index) != JsonMessage.ValueType.ARRAY) {
      throw new IOException("Expected an Array type");
    }  
    
    // Begin writing the array
    long parent_id = message.getId(index);
    int i = index;
    g.writeStartArray();
    
    // Iterate until parent ids dont match
    while (i + 1 < message.getParentIdCount()) {
      if (parent_id != message.getParentId(i + 1)) {
        // end of array
        break;
      } else {        
        i++;
        switch (message.getType(i)) {          
          case STRING:
            // Text field
            g.writeString(message.getValue(i));
            break;
          case INTEGER:
            // Number field
            g.writeNumber(new BigInteger(message.getValue(i)));    
            break;
          case FLOAT:
            // Number field
            g.writeNumber(new BigDecimal(message.getValue(i)));    
            break;
          case BOOLEAN:
            // Boolean field
            g.writeBoolean(Boolean.parseBoolean(message.getValue(i)));
            break;
          case OBJECT:
            // Recursive object
            i = writeObject(g, message, i);
            break;
          case ARRAY:
            // Recursive array
            i = writeArray(g, message, i);
            break;
          case NULL:
            g.writeNull();
        }
      }
    }

    g.writeEndArray();
    return i;
  }
  
  /**
   * Consecutive ids make each entry's id one more than its list index in a message built by read.
   */
  private int nextId (int id) {
    return id + 1;
  }
}
