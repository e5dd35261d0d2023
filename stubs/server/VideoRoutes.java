/*
 * Stand-in server, part video: the signalling relay of the video-call engine (its "mgw" WebSocket,
 * address relayUrl(), which the app reads from its ws setting). Parties register or join a room;
 * the relay answers EventRegistered / EventJoinSucc (content: the members already there), tells the
 * others EventPartyAdded / EventPartyRemoved and everyone EventMembersChanged (content: all members),
 * answers a leave with EventReleased, and passes every other message on with the sender stamped as
 * fromuser: to its touser when that is another party, else to the other members of the sender's room.
 * GET /video/relay shows the relay address and the rooms.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VideoRoutes {
    private static WebSocketEndpoint relay;
    private static final Object lock = new Object();
    private static final Map<WebSocketEndpoint.Connection, Party> parties = new HashMap<>();
    private static final Map<String, WebSocketEndpoint.Connection> users = new HashMap<>();
    private static final Map<String, Map<String, WebSocketEndpoint.Connection>> rooms = new LinkedHashMap<>();

    private static final class Party {
        String user;
        String room;
    }

    private VideoRoutes() {
    }

    static synchronized void install(StubServer server) {
        if (relay == null) {
            try {
                // port + 2: the ws address of the app's settings (assets/egoo_config.properties)
                relay = new WebSocketEndpoint(server.port() + 2, new Relay());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        server.route("/video/relay", request -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("ws", relayUrl());
            JsonObject roomList = new JsonObject();
            synchronized (lock) {
                for (Map.Entry<String, Map<String, WebSocketEndpoint.Connection>> room : rooms.entrySet()) {
                    roomList.add(room.getKey(), ids(room.getValue()));
                }
            }
            answer.add("rooms", roomList);
            return StubServer.Response.json(answer.toString());
        });
    }

    /** The relay's address (the app's ws setting names it for a server on its usual port). */
    public static synchronized String relayUrl() {
        return relay == null ? null : "ws://127.0.0.1:" + relay.port() + "/rtc/ws";
    }

    /** Drops the relay connection of one party, as when its network goes. */
    public static void dropUser(String user) {
        WebSocketEndpoint.Connection connection;
        synchronized (lock) {
            connection = users.get(user);
        }
        if (connection != null) connection.close();
    }

    private static final class Relay implements WebSocketEndpoint.Handler {
        @Override
        public void onOpen(WebSocketEndpoint.Connection connection) {
            synchronized (lock) {
                parties.put(connection, new Party());
            }
        }

        @Override
        public void onText(WebSocketEndpoint.Connection connection, String text) {
            JsonObject msg;
            try {
                msg = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            synchronized (lock) {
                Party party = parties.get(connection);
                if (party == null) return;
                String type = str(msg, "msgtype");
                if ("RequestRegister".equals(type)) {
                    party.user = str(msg, "fromuser");
                    users.put(party.user, connection);
                    JsonObject reply = event("EventRegistered", party.user, null);
                    reply.addProperty("touser", str(msg, "touser"));
                    connection.send(reply.toString());
                } else if ("RequestJoinConference".equals(type)) {
                    join(connection, party, msg);
                } else if ("RequestLeaveConference".equals(type)) {
                    leave(connection, party, true);
                } else {
                    pass(party, msg);
                }
            }
        }

        @Override
        public void onClose(WebSocketEndpoint.Connection connection) {
            synchronized (lock) {
                Party party = parties.remove(connection);
                if (party == null) return;
                leave(connection, party, false);
                if (party.user != null && users.get(party.user) == connection) users.remove(party.user);
            }
        }
    }

    private static void join(WebSocketEndpoint.Connection connection, Party party, JsonObject msg) {
        String user = str(msg, "fromuser");
        String room = str(msg, "chatroom");
        if (user == null || room == null) return;
        if (party.room != null && !(party.room.equals(room) && user.equals(party.user))) leave(connection, party, false);
        party.user = user;
        party.room = room;
        users.put(user, connection);
        Map<String, WebSocketEndpoint.Connection> members = rooms.computeIfAbsent(room, k -> new LinkedHashMap<>());
        members.remove(user);
        JsonArray before = ids(members);
        members.put(user, connection);
        JsonObject joined = event("EventJoinSucc", user, room);
        joined.addProperty("mediatype", str(msg, "mediatype"));
        joined.add("content", before);
        connection.send(joined.toString());
        JsonObject added = event("EventPartyAdded", user, room);
        added.addProperty("mediatype", str(msg, "mediatype"));
        sendOthers(members, user, added);
        membersChanged(room, members);
    }

    private static void leave(WebSocketEndpoint.Connection connection, Party party, boolean requested) {
        if (party.room == null) return;
        String room = party.room;
        party.room = null;
        Map<String, WebSocketEndpoint.Connection> members = rooms.get(room);
        if (members == null || members.get(party.user) != connection) return;
        members.remove(party.user);
        if (requested) connection.send(event("EventReleased", party.user, room).toString());
        sendOthers(members, party.user, event("EventPartyRemoved", party.user, room));
        if (members.isEmpty()) {
            rooms.remove(room);
        } else {
            membersChanged(room, members);
        }
    }

    private static void pass(Party party, JsonObject msg) {
        String from = party.user != null ? party.user : str(msg, "fromuser");
        msg.addProperty("fromuser", from);
        String to = str(msg, "touser");
        if (to != null && !to.equals(from) && users.containsKey(to)) {
            users.get(to).send(msg.toString());
        } else if (party.room != null && rooms.containsKey(party.room)) {
            sendOthers(rooms.get(party.room), from, msg);
        }
    }

    private static void membersChanged(String room, Map<String, WebSocketEndpoint.Connection> members) {
        JsonObject changed = event("EventMembersChanged", null, room);
        changed.add("content", ids(members));
        for (WebSocketEndpoint.Connection c : new ArrayList<>(members.values())) c.send(changed.toString());
    }

    private static void sendOthers(Map<String, WebSocketEndpoint.Connection> members, String user, JsonObject msg) {
        List<Map.Entry<String, WebSocketEndpoint.Connection>> all = new ArrayList<>(members.entrySet());
        for (Map.Entry<String, WebSocketEndpoint.Connection> member : all) {
            if (!member.getKey().equals(user)) member.getValue().send(msg.toString());
        }
    }

    private static JsonObject event(String type, String user, String room) {
        JsonObject event = new JsonObject();
        event.addProperty("msgtype", type);
        if (user != null) event.addProperty("fromuser", user);
        if (room != null) event.addProperty("chatroom", room);
        event.addProperty("createtime", System.currentTimeMillis());
        return event;
    }

    private static JsonArray ids(Map<String, WebSocketEndpoint.Connection> members) {
        JsonArray ids = new JsonArray();
        for (String id : members.keySet()) ids.add(id);
        return ids;
    }

    private static String str(JsonObject msg, String key) {
        return msg.has(key) && msg.get(key).isJsonPrimitive() ? msg.get(key).getAsString() : null;
    }
}
