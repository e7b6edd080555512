/*
 * Holds one direct message as read from JSON. Jackson fills the private fields through their
 * @JsonProperty names, and the getters only read them back. With no setters, an instance stays as
 * parsed, and a key absent from the JSON leaves its field at 0 or null.
 */
package com.twotoasters.hoot2tweet.twitterapi.dataobjects;

import org.codehaus.jackson.annotate.JsonProperty;

public class Message {

    @JsonProperty (value = "created_at") private String created_at;
    /**
     * The id arrives twice, as a long and as a string, and each is stored and returned as given.
     */
    @JsonProperty (value = "id") private long id;
    @JsonProperty (value = "id_str") private String id_str;
    @JsonProperty (value = "recipient_id") private long recipient_id;
    @JsonProperty (value = "recipient_screen_name") private String recipient_screen_name;
    @JsonProperty (value = "sender_id") private long sender_id;
    @JsonProperty (value = "sender_screen_name") private String sender_screen_name;
    @JsonProperty (value = "text") private String text;
    @JsonProperty (value = "entities") private Entities entities;
    
    public String getCreated_at() {
        return created_at;
    }


    public long getId() {
        return id;
    }


    public String getId_str() {
        return id_str;
    }


    public long getRecipient_id() {
        return recipient_id;
    }


    public String getRecipient_screen_name() {
        return recipient_screen_name;
    }


    public long getSender_id() {
        return sender_id;
    }


    public String getSender_screen_name() {
        return sender_screen_name;
    }


    public String getText() {
        return text;
    }
    
    public Entities getEntities() {
    	return entities;
    }
}
