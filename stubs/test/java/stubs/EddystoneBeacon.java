package stubs;

import com.renlato.sdk.beacon.model.Eddystone.CharacteristicHandle;
import com.renlato.sdk.beacon.model.Eddystone.CharacteristicType;
import com.renlato.sdk.beacon.model.ProductType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for an Eddystone URL beacon: advertises a URL frame and a TLM frame with its battery
 * voltage; answers GATT with its stored settings; while locked it keeps its lock until its own
 * token is written, and keeps what is written to it.
 */
public class EddystoneBeacon extends StandInDevice {
    public String Token;
    public int BatteryMillivolts = 3000;
    public int TxPower = -20;
    private final CharacteristicHandle handle = new CharacteristicHandle(ProductType.TZ_ED01);

    /** url: "http://" or "https://" then plain characters; token: hex digits. */
    public EddystoneBeacon(String macAddress, String url, String token, boolean locked) {
        super(macAddress, "Eddystone", "ee0c2080-8786-40ba-ab96-99b91ac981d8");
        Token = token;
        Set(CharacteristicType.Lock, new byte[]{(byte) (locked ? 1 : 0)});
        Set(CharacteristicType.Password, new byte[16]);
        Set(CharacteristicType.Token, new byte[16]);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        encoded.write(url.startsWith("https://") ? 3 : 2);
        encoded.writeBytes(url.substring(url.indexOf("//") + 2).getBytes(StandardCharsets.US_ASCII));
        Set(CharacteristicType.Url, encoded.toByteArray());
        Set(CharacteristicType.MeasuredPower, new byte[]{(byte) -46, (byte) -27, (byte) -21, (byte) -17});
        Set(CharacteristicType.TransmitPower, new byte[]{0});
        Set(CharacteristicType.Interval, ByteBuffer.allocate(2).putShort((short) 1000).array());
        Set(CharacteristicType.BroadcastType, new byte[]{2});
    }

    public UUID Uuid(CharacteristicType type) {
        return handle.GetCharacteristicUUID(type);
    }

    public void Set(CharacteristicType type, byte[] value) {
        SetValue(Uuid(type), value);
    }

    public boolean IsLocked() {
        return Value(Uuid(CharacteristicType.Lock))[0] != 0;
    }

    @Override
    public byte[] ScanRecord() {
        return UrlFrame();
    }

    public byte[] UrlFrame() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(new byte[]{(byte) 0xaa, (byte) 0xfe, 0x10, (byte) TxPower});
        data.writeBytes(Value(Uuid(CharacteristicType.Url)));
        return Structures(0x01, new byte[]{0x06}, 0x03, new byte[]{(byte) 0xaa, (byte) 0xfe}, 0x16, data.toByteArray());
    }

    public byte[] TlmFrame() {
        ByteBuffer data = ByteBuffer.allocate(16);
        // TLM here carries only battery voltage; temperature and counters stay zero.
        data.put((byte) 0xaa).put((byte) 0xfe).put((byte) 0x20).put((byte) 0).putShort((short) BatteryMillivolts);
        return Structures(0x01, new byte[]{0x06}, 0x03, new byte[]{(byte) 0xaa, (byte) 0xfe}, 0x16, data.array());
    }

    @Override
    protected boolean OnWrite(UUID uuid, byte[] value) {
        if (uuid.equals(Uuid(CharacteristicType.Token))) {
            byte[] expected = Arrays.copyOf(TemperatureSensor.hex(Token), 16);
            if (Arrays.equals(expected, value)) {
                Set(CharacteristicType.Lock, new byte[]{0});
            }
        }
        return true;
    }
}
