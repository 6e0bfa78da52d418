package com.oblevex.justinmobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a BLE door lock (the device), on Robolectric's Bluetooth shadows. It advertises
 * the lock service (AD 0x07, TX power -8 dBm, heard at -50 dBm), serves its GATT database, answers
 * the version read with 01 00 01 (protocol 0100) or 01 00 02 (protocol 0200) and runs the lock's
 * side of that exchange with real AES against the one key it holds:
 * <ul>
 * <li>0100: after indications are on, the phone writes 02 + image, the lock indicates 03 + a random
 * nonce N, the phone writes 04 + AES(K, N); the lock indicates 05 + status + audit record 01 10 +
 * cryptogram, or 05 01 when the image or the cryptogram is not its own.</li>
 * <li>0200: after notifications are on, the lock opens an SSP session (01 01, then the two
 * AES-CBC/CRC_A steps with chained IV and random RndA/RndB rotated right by one byte), sends CLOSE
 * with its status inside the session and disconnects; when the phone's cryptogram fails, it sends a
 * plain CLOSE 01 and disconnects.</li>
 * </ul>
 * The lock sits between the phone's GATT client and its callback, as the air does.
 */
public class StandInBleLock {

    private static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID TO_PHONE = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID FROM_PHONE = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final Handler air = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final int version;
    private final byte[] image;
    private final byte[] key;
    private final int status;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic toPhone = new BluetoothGattCharacteristic(TO_PHONE,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic fromPhone = new BluetoothGattCharacteristic(FROM_PHONE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private boolean advertising;
    private byte[] versionInfo;

    // per connection
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private int step;
    private byte[] sessionKey;
    private byte[] iv;
    private byte[] nonce;
    private byte[] rndA;
    private byte[] rndB;

    /**
     * @param version 1 for protocol 0100, 2 for protocol 0200
     * @param image   the key image the lock knows (0100 only)
     * @param key     the 16-byte AES key the lock holds
     * @param status  the status byte the lock answers when the key is its own
     */
    public StandInBleLock(Context context, String address, int version, byte[] image, byte[] key, int status) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.version = version;
        this.image = image;
        this.key = key;
        this.status = status;
        this.versionInfo = new byte[] {0x01, 0x00, (byte) version};
        toPhone.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(toPhone);
        service.addCharacteristic(fromPhone);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Starts advertising every 100 ms to the scans running. */
    public void switchOn() {
        advertising = true;
        air.post(this::advertise);
    }

    public void switchOff() {
        advertising = false;
    }

    /** Whether a phone holds a GATT connection to the lock. */
    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Answers the version read with these bytes instead of 01 00 and the version. */
    public void answerVersionRead(byte... info) {
        versionInfo = info;
    }

    private void advertise() {
        if (!advertising) {
            return;
        }
        byte[] uuid = new byte[16];
        long msb = SERVICE.getMostSignificantBits();
        long lsb = SERVICE.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            uuid[i] = (byte) (lsb >>> (8 * i));
            uuid[8 + i] = (byte) (msb >>> (8 * i));
        }
        byte[] advert = concat(new byte[] {2, 0x01, 0x06, 17, 0x07}, uuid, new byte[] {2, 0x0A, (byte) -8});
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        air.postDelayed(this::advertise, 100);
    }

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(toPhone);
        gatt = newGatt;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Air());
        step = 0;
        iv = new byte[16];
        sessionKey = key;
        toPhone.setValue(versionInfo);
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void send(byte[] frame) {
        final BluetoothGatt on = gatt;
        air.post(() -> {
            toPhone.setValue(frame);
            phone.onCharacteristicChanged(on, toPhone, frame);
        });
    }

    private void disconnect() {
        final BluetoothGatt on = gatt;
        air.post(() -> shadowOf(on).notifyDisconnection(device.getAddress()));
    }

    private void onSubscribed(byte[] cccd) {
        if (version == 2 && Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            step = 1;
            send(new byte[] {0x01, 0x01});
        }
    }

    private void onWritten(byte[] data) throws GeneralSecurityException {
        if (version == 1) {
            onWrittenV1(data);
        } else {
            onWrittenV2(data);
        }
    }

    private void onWrittenV1(byte[] data) throws GeneralSecurityException {
        if (data[0] == 0x02) {
            step = Arrays.equals(Arrays.copyOfRange(data, 1, data.length), image) ? 1 : -1;
            nonce = randomBytes();
            send(concat(new byte[] {0x03}, nonce));
        } else if (data[0] == 0x04 && nonce != null) {
            byte[] cryptogram = Arrays.copyOfRange(data, 1, data.length);
            boolean granted = step == 1 && Arrays.equals(aes(Cipher.DECRYPT_MODE, key, new byte[16], cryptogram), nonce);
            nonce = null;
            send(granted ? concat(new byte[] {0x05, (byte) status, 0x01, 0x10}, cryptogram) : new byte[] {0x05, 0x01});
        }
    }

    private void onWrittenV2(byte[] packet) throws GeneralSecurityException {
        if (step == 3) {
            disconnect();
            return;
        }
        byte[] body = open(packet);
        if (step == 1 && body != null && body.length == 17 && body[0] == 0x01) {
            rndB = Arrays.copyOfRange(body, 1, 17);
            rndA = randomBytes();
            step = 2;
            send(seal((byte) 0x03, concat(new byte[] {0x02}, rndA, rotateRight(rndB))));
        } else if (step == 2 && body != null && body.length == 17 && body[0] == 0x02
                && Arrays.equals(Arrays.copyOfRange(body, 1, 17), rotateRight(rndA))) {
            sessionKey = concat(Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(rndB, 0, 4),
                    Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16));
            step = 3;
            send(seal((byte) 0x02, new byte[] {0x01, (byte) status}));
        } else {
            step = 3;
            send(new byte[] {0x00, 0x01, 0x01});
        }
    }

    /** SSP: decrypts an encrypted packet under the session key and chained IV, checks pad and CRC. */
    private byte[] open(byte[] packet) throws GeneralSecurityException {
        if (packet.length < 17 || (packet.length - 1) % 16 != 0 || (packet[0] & 0x02) == 0) {
            return null;
        }
        byte[] cipherText = Arrays.copyOfRange(packet, 1, packet.length);
        byte[] plain = aes(Cipher.DECRYPT_MODE, sessionKey, iv, cipherText);
        iv = Arrays.copyOfRange(cipherText, cipherText.length - 16, cipherText.length);
        int end = plain.length - 1;
        while (end > 0 && plain[end] == 0x00) {
            end--;
        }
        if (plain[end] != (byte) 0x80 || end < 3) {
            return null;
        }
        byte[] body = Arrays.copyOfRange(plain, 0, end - 2);
        return Arrays.equals(crc(body), Arrays.copyOfRange(plain, end - 2, end)) ? body : null;
    }

    private byte[] seal(byte flag, byte[] body) throws GeneralSecurityException {
        byte[] content = concat(body, crc(body), new byte[] {(byte) 0x80});
        byte[] padded = Arrays.copyOf(content, (content.length + 15) / 16 * 16);
        byte[] cipherText = aes(Cipher.ENCRYPT_MODE, sessionKey, iv, padded);
        iv = Arrays.copyOfRange(cipherText, cipherText.length - 16, cipherText.length);
        return concat(new byte[] {flag}, cipherText);
    }

    /** CRC-16 of ISO/IEC 14443-3 type A, low byte first. */
    private static byte[] crc(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return new byte[] {(byte) crc, (byte) (crc >>> 8)};
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] rotateRight(byte[] in) {
        byte[] out = new byte[in.length];
        out[0] = in[in.length - 1];
        System.arraycopy(in, 0, out, 1, in.length - 1);
        return out;
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }

    /** The phone's callback, reached through the lock. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            phone.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
            onSubscribed(d.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue().clone();
            phone.onCharacteristicWrite(g, c, status);
            try {
                onWritten(written);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
