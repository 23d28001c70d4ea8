/*
 * Checks the JsonUtils frame builders against a RunningServer: alice and bob register, then every
 * frame alice sends must reach bob unchanged. Each table row gives a frame, its expected type, a
 * JSONPath to its content and that content; at() parses the frame with fastjson and evaluates the
 * path. The same sender and receiver headers are checked on every frame.
 */
package com.dordazo.websocket;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import org.json.JSONObject;
import org.junit.Test;

import server.Peer;
import server.RunningServer;

public class JsonUtilsTest {
    /**
     * Parses the text into fastjson objects and evaluates a JSONPath such as "$.headers.sendName"
     * on them.
     */
    private static Object at(String frame, String path) {
        return JSONPath.eval(JSON.parse(frame), path);
    }

    @Test
    public void framesAreRegisteredAndRelayed() throws Exception {
        RunningServer running = RunningServer.start();
        Peer alice = Peer.connect(running.ws());
        Peer bob = Peer.connect(running.ws());
        alice.send(JsonUtils.register("alice", "org1"));
        // The server's answer to registration carries the account at data.userAccount.
        assertEquals("alice", at(alice.next(), "$.data.userAccount"));
        bob.send(JsonUtils.register("bob", "org1"));
        assertEquals("bob", at(bob.next(), "$.data.userAccount"));

        // An org.json object, so the offer, answer and candidate builders take it as their payload
        // argument.
        JSONObject payload = new JSONObject().put("sdp", "v=0").put("candidate", "candidate:1");
        // frame, its type, where its content sits, and that content
        Object[][] frames = {
                {JsonUtils.sendCall("alice", "bob"), "notice", "$.data.message", "call"},
                {JsonUtils.sendAccept("alice", "bob"), "notice", "$.data.message", "accept"},
                {JsonUtils.sendRefuse("alice", "bob"), "notice", "$.data.message", "refuse"},
                {JsonUtils.sendCancle("alice", "bob"), "notice", "$.data.message", "cancel"},
                {JsonUtils.sendOffer("alice", "bob", payload), "offer", "$.data.message.payload.sdp", "v=0"},
                {JsonUtils.sendAnswer("alice", "bob", payload), "answer", "$.data.message.payload.sdp", "v=0"},
                {JsonUtils.sendCandidate("alice", "bob", payload), "notice", "$.data.payload.candidate", "candidate:1"},
        };
        // Each frame is sent, read back on bob's side, then checked field by field.
        for (Object[] f : frames) {
            String frame = (String) f[0];
            alice.send(frame);
            // The server relays the frame as the exact same string.
            assertEquals(frame, bob.next());
            assertEquals(f[1], at(frame, "$.type"));
            assertEquals("alice", at(frame, "$.headers.sendName"));
            assertEquals("bob", at(frame, "$.headers.receiverName"));
            // The content path and value come from columns 2 and 3 of the row, for example
            // "$.data.message.payload.sdp" holding "v=0".
            assertEquals(f[3], at(frame, (String) f[2]));
        }
        // The candidate frame is a notice with "candidate" as its message, and its payload sits at
        // data.payload, not under data.message.
        assertEquals("candidate", at(frames[6][0].toString(), "$.data.message"));
        alice.close();
        bob.close();
        running.stop();
    }
}
