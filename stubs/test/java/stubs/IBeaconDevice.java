package stubs;

import com.renlato.sdk.beacon.model.IBeacon.CharacteristicHandle;
import com.renlato.sdk.beacon.model.IBeacon.CharacteristicType;
import com.renlato.sdk.beacon.model.ProductType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a first-generation iBeacon: advertises its UUID, Major, Minor and measured power
 * as an iBeacon frame, and its SN and battery as service data; answers GATT with its stored
 * settings once its token is written (a wrong one drops the link) and keeps what is written.
 */
public class IBeaconDevice extends StandInDevice {
    public String Token;
    public int Battery = 90;
    private final CharacteristicHandle handle = new CharacteristicHandle(ProductType.TZ_BC01);

    /** sn: two letters then ten digits; token: six digits; uuid: 32 hex digits. */
    public IBeaconDevice(String macAddress, String sn, String token, String uuid, int major, int minor, int measuredPower) {
        super(macAddress, "iBeacon", "955a1523-0fe2-f5aa-a094-84b8d4f3e8ad");
        Token = token;
        Set(CharacteristicType.UUID, TemperatureSensor.hex(uuid));
        Set(CharacteristicType.Major, ByteBuffer.allocate(4).putShort((short) major).putShort((short) minor).array());
        Set(CharacteristicType.MeasuredPower, new byte[]{(byte) measuredPower});
        Set(CharacteristicType.Interval, ByteBuffer.allocate(2).putShort((short) 1000).array());
        Set(CharacteristicType.TransmitPower, new byte[]{2});
        Set(CharacteristicType.Token, new byte[6]);
        Set(CharacteristicType.SN, SnBytes(sn));
        Set(CharacteristicType.BroadcastType, new byte[]{1});
    }

    public UUID Uuid(CharacteristicType type) {
        return handle.GetCharacteristicUUID(type);
    }

    public void Set(CharacteristicType type, byte[] value) {
        SetValue(Uuid(type), value);
    }

    /** The two letters as they are, then each digit as one byte. */
    private static byte[] SnBytes(String sn) {
        byte[] res = new byte[12];
        res[0] = (byte) sn.charAt(0);
        res[1] = (byte) sn.charAt(1);
        for (int i = 2; i < 12; i++) {
            res[i] = (byte) (sn.charAt(i) - '0');
        }
        return res;
    }

    @Override
    public byte[] ScanRecord() {
        ByteBuffer frame = ByteBuffer.allocate(25);
        frame.put((byte) 0x4c).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15);
        frame.put(Value(Uuid(CharacteristicType.UUID))).put(Value(Uuid(CharacteristicType.Major)));
        frame.put(Value(Uuid(CharacteristicType.MeasuredPower))[0]);
        ByteBuffer service = ByteBuffer.allocate(17);
        service.put((byte) 0x23).put((byte) 0x15).put(Value(Uuid(CharacteristicType.SN))).put((byte) 0).put((byte) 0).put((byte) Battery);
        return Structures(0x01, new byte[]{0x06}, 0xff, frame.array(), 0x16, service.array());
    }

    @Override
    protected boolean OnWrite(UUID uuid, byte[] value) {
        if (uuid.equals(Uuid(CharacteristicType.Token))) {
            byte[] expected = new byte[6];
            for (int i = 0; i < 6; i++) {
                expected[i] = (byte) (Token.charAt(i) - '0');
            }
            if (!Arrays.equals(expected, value)) {
                Drop();
                return false;
            }
        }
        return true;
    }
}
