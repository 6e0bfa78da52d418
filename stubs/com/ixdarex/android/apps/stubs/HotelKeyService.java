package com.ixdarex.android.apps.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the hotel's key web service that the mobile-key integration registers a guest
 * with: {@code POST /api/v1/requestbinarykey} with {ReservationNumber, PIN, LastName, RoomNumber}.
 * It serves on 127.0.0.1 on a port of its own choosing, checks the guest against its own
 * reservations table and answers {"Status":"Success","BinaryKey":hex} with a TLV access key made
 * for that reservation: tag 0 the BLE version 0100, tag 1 the image (the lock's IDD_AND_AT data),
 * tag 2 the 16-byte AES authentication key. Any other guest gets Status "Failed".
 */
public final class HotelKeyService implements AutoCloseable {

    /** One booking, with the key material issued for it (a stand-in lock must hold the same). */
    public static final class Reservation {
        public final String pin;
        public final String lastName;
        public final String room;
        public final byte[] image;
        public final byte[] authentication;

        Reservation(String pin, String lastName, String room, byte[] image, byte[] authentication) {
            this.pin = pin;
            this.lastName = lastName;
            this.room = room;
            this.image = image;
            this.authentication = authentication;
        }

        /** The key hex: TLV tags 0 (version), 1 (image) and 2 (authentication), short-form lengths. */
        public String binaryKey() {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            byte[][] values = {{0x01, 0x00}, image, authentication};
            for (int tag = 0; tag < values.length; tag++) {
                tlv.write(tag);
                tlv.write(values[tag].length);
                tlv.writeBytes(values[tag]);
            }
            return HexFormat.of().withUpperCase().formatHex(tlv.toByteArray());
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Reservation> reservations = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public HotelKeyService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/requestbinarykey", this::requestBinaryKey);
        server.start();
    }

    /** Books a room; the image (8 bytes, fits one BLE write) and the AES key are new random bytes. */
    public Reservation book(String pin, String lastName, String room) {
        byte[] image = new byte[8];
        byte[] authentication = new byte[16];
        random.nextBytes(image);
        random.nextBytes(authentication);
        Reservation reservation = new Reservation(pin, lastName, room, image, authentication);
        reservations.add(reservation);
        return reservation;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The integration settings whose endPointSetupURL points at this service. */
    public JsonObject settings() {
        return JsonParser.parseString("{\"config\":{\"integrations\":{\"mobileKey\":{\"Salto\":{\"endPointSetupURL\":\""
                + baseUrl() + "\"}}}}}").getAsJsonObject();
    }

    private void requestBinaryKey(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, null);
            return;
        }
        JsonObject body;
        try {
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            answer(exchange, 400, null);
            return;
        }
        JsonObject reply = new JsonObject();
        Reservation found = find(field(body, "ReservationNumber"), field(body, "PIN"), field(body, "LastName"), field(body, "RoomNumber"));
        if (found == null) {
            reply.addProperty("Status", "Failed");
            reply.addProperty("StatusDescription", "No reservation for this guest");
        } else {
            reply.addProperty("Status", "Success");
            reply.addProperty("StatusDescription", "Key issued for room " + found.room);
            reply.addProperty("BinaryKey", found.binaryKey());
        }
        answer(exchange, 200, new Gson().toJson(reply));
    }

    private Reservation find(String number, String pin, String lastName, String room) {
        for (Reservation r : reservations) {
            if (r.pin.equals(number) && r.pin.equals(pin) && r.lastName.equalsIgnoreCase(lastName) && r.room.equals(room)) {
                return r;
            }
        }
        return null;
    }

    private static String field(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
