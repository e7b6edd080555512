/*
 * Adds the sender and recipient users to the fields inherited from Message, filled from JSON
 * through Jackson's @JsonProperty. It also provides static helpers for lists of messages.
 * toArrayList turns a parsed array into a mutable list, idComparator can sort that list by id, and
 * getSenders and getRecipients pull one user per message in list order. The request classes for
 * new, sent, received and destroyed messages extend this class, so they share the same mapping.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Message;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class DirectMessages extends Message {
    @JsonProperty("recipient")
    private User recipient;
    @JsonProperty("sender")
    private User sender;

    public User getSender() {
        return sender;
    }

    public User getRecipient() {
        return recipient;
    }

    /**
     * Sorts in ascending id order: ids 5 and 9 give a negative result, so id 5 comes first. This
     * is a shared static instance, so Collections.sort(list, idComparator) needs no new object.
     */
    public static Comparator<DirectMessages> idComparator = new Comparator<DirectMessages>() {

        @Override
        public int compare(DirectMessages o1, DirectMessages o2) {
            Long id1 = o1.getId();
            Long id2 = o2.getId();
            return id1.compareTo(id2);
        }
    };

    /**
     * Returns a list of all senders
     */
    public static List<User> getSenders(List<DirectMessages> directMessages) {
        // Returns one entry per message, in input order. Duplicates are kept, so a user who sent
        // two messages appears twice, and an empty input gives an empty list.
        List<User> users = new ArrayList<User>();
        for (DirectMessages dm : directMessages) {
            users.add(dm.getSender());
        }

        return users;
    }

    /**
     * Returns a list of all receivers
     */
    public static List<User> getRecipients(List<DirectMessages> directMessages) {
        // Mirrors getSenders, but uses each message's recipient, again one entry per message in
        // order.
        List<User> users = new ArrayList<User>();
        for (DirectMessages dm : directMessages) {
            users.add(dm.getRecipient());
        }

        return users;
    }

    /**
     * Converts an array of DirectMessages objects to an ArrayList
     */
    public static List<DirectMessages> toArrayList(DirectMessages[] array) {
        // Copies the element references into a new ArrayList in array order. The result can be
        // sorted or added to, unlike a fixed-size view. A null array throws NullPointerException
        // in the loop.
        List<DirectMessages> dMs = new ArrayList<DirectMessages>();
        for (DirectMessages dm : array) {
            dMs.add(dm);
        }

        return dMs;
    }

}
