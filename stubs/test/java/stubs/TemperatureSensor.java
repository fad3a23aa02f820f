/*
 * Builds the advertisement afresh from the public fields on each ScanRecord call, so changing
 * Temperature, Humidity, Battery or Alarm shows in the next scan. A token write is compared as
 * ASCII text with Token. Enabling the sync notification starts a separate thread that packs each
 * record into 6 bytes with Record.Bytes and sends a packet every 20 ms, stopping early once
 * Connected turns false. Store adds records and writes the new total into the record count
 * characteristic.
 */
package stubs;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a temperature sensor (model 3901): advertises its SN, battery, temperature,
 * humidity and alarm as service data; answers GATT with its stored settings once its token is
 * written (a wrong one drops the link); keeps what is written to it; sends its stored records as
 * 6-byte records once the sync characteristic's notification is on.
 */
public class TemperatureSensor extends StandInDevice {
    public String Name;
    public String SN;
    public String Token;
    public double Temperature;
    public double Humidity;
    public int Battery;
    public int Alarm;
    public final List<Record> Records = new ArrayList<>();
    /** Records sent with a serial number and checksum, two a packet, instead of three plain. */
    public boolean WithSerial = false;
    /** How many records a sync sends before it stops; all of them when negative. */
    public int SendLimit = -1;

    private final CharacteristicHandle handle = new CharacteristicHandle(ProductType.TZ_TT3901);

    public static class Record {
        public Calendar Time;
        public int Temperature;
        public int Humidity;
        public int Battery;

        public Record(Calendar time, int temperature, int humidity, int battery) {
            Time = time;
            Temperature = temperature;
            Humidity = humidity;
            Battery = battery;
        }

        /** month(4) day(5) hour(5) minute(6) second(6) battery(7) humidity(7) temperature(8). */
        public byte[] Bytes() {
            long bits = Time.get(Calendar.MONTH) + 1;
            bits = bits << 5 | Time.get(Calendar.DAY_OF_MONTH);
            bits = bits << 5 | Time.get(Calendar.HOUR_OF_DAY);
            bits = bits << 6 | Time.get(Calendar.MINUTE);
            bits = bits << 6 | Time.get(Calendar.SECOND);
            bits = bits << 7 | Battery;
            bits = bits << 7 | Humidity;
            bits = bits << 8 | (Temperature & 0xff);
            return slice(ByteBuffer.allocate(8).putLong(bits).array(), 2, 6);
        }
    }

    public TemperatureSensor(String macAddress, String name, String sn, String token, double temperature, double humidity, int battery) {
        super(macAddress, name, "27760000-999c-4d6a-9fc4-c7272be10900");
        Name = name;
        SN = sn;
        Token = token;
        Temperature = temperature;
        Humidity = humidity;
        Battery = battery;
        Set(CharacteristicType.SN, hex(sn));
        Set(CharacteristicType.Interval, ByteBuffer.allocate(2).putShort((short) 1000).array());
        Set(CharacteristicType.TransmitPower, new byte[]{(byte) -4});
        Set(CharacteristicType.Token, new byte[6]);
        Set(CharacteristicType.SamplingInterval, ByteBuffer.allocate(4).putInt(60).array());
        Set(CharacteristicType.SaveInterval, ByteBuffer.allocate(4).putShort((short) 300).putShort((short) 600).array());
        Set(CharacteristicType.IsSaveOverwrite, new byte[]{1});
        Set(CharacteristicType.SavaCount, new byte[2]);
        Set(CharacteristicType.Alarm, ByteBuffer.allocate(4).putShort((short) -1000).putShort((short) 3000).array());
        Set(CharacteristicType.UTC, new byte[6]);
        Set(CharacteristicType.Sysn, new byte[0]);
        Set(CharacteristicType.Trip, new byte[]{0});
        Set(CharacteristicType.ModelVersion, new byte[]{0x39, 0x01, 0x12});
    }

    public UUID Uuid(CharacteristicType type) {
        return handle.GetCharacteristicUUID(type);
    }

    public void Set(CharacteristicType type, byte[] value) {
        SetValue(Uuid(type), value);
    }

    @Override
    public byte[] ScanRecord() {
        ByteBuffer data = ByteBuffer.allocate(20);
        data.put((byte) 0xe1).put((byte) 0xff).put((byte) 16);
        data.put((byte) 0x39).put((byte) 0x01).put((byte) 0x12).put(hex(SN)).put((byte) Battery);
        data.put((byte) 4).put(Reading(Temperature)).put(Reading(Humidity));
        data.put((byte) 0).put((byte) 0).put((byte) Alarm);
        return Structures(0x01, new byte[]{0x06}, 0x09, Name.getBytes(StandardCharsets.US_ASCII), 0x16, data.array());
    }

    /** Hundredths in the low 14 bits, the sign in bit 14, bit 15 clear. */
    private static byte[] Reading(double value) {
        int hundredths = (int) Math.round(Math.abs(value) * 100);
        return ByteBuffer.allocate(2).putShort((short) (hundredths | (value < 0 ? 0x4000 : 0))).array();
    }

    @Override
    protected boolean OnWrite(UUID uuid, byte[] value) {
        if (uuid.equals(Uuid(CharacteristicType.Token)) && !new String(value, StandardCharsets.US_ASCII).equals(Token)) {
            Drop();
            return false;
        }
        return true;
    }

    @Override
    protected void OnNotification(UUID uuid, boolean enabled) {
        if (!enabled || !uuid.equals(Uuid(CharacteristicType.Sysn))) {
            return;
        }
        new Thread(() -> {
            int count = SendLimit < 0 ? Records.size() : Math.min(SendLimit, Records.size());
            int perPacket = WithSerial ? 2 : 3;
            int serial = 1;
            for (int i = 0; i < count && Connected; i += perPacket) {
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                for (int j = i; j < Math.min(i + perPacket, count); j++) {
                    packet.writeBytes(Records.get(j).Bytes());
                }
                if (WithSerial) {
                    packet.write(serial >> 8);
                    packet.write(serial++);
                    int sum = 0;
                    for (byte b : packet.toByteArray()) {
                        sum += b;
                    }
                    packet.write(sum);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                Notify(uuid, packet.toByteArray());
            }
        }).start();
    }

    /** Puts the records into the record count characteristic. */
    public void Store(Record... records) {
        for (Record record : records) {
            Records.add(record);
        }
        Set(CharacteristicType.SavaCount, ByteBuffer.allocate(2).putShort((short) Records.size()).array());
    }

    static byte[] hex(String hex) {
        byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return res;
    }

    static byte[] slice(byte[] bytes, int start, int length) {
        byte[] res = new byte[length];
        System.arraycopy(bytes, start, res, 0, length);
        return res;
    }
}
