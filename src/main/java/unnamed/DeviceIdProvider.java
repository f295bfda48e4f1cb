/*
 * Returns a device identifier that is worked out once and then cached in a Preferences store
 * opened under a decoded name. The first call tries a secure-settings value, then the SIM serial,
 * then a random UUID, and stores whichever it picks, so later calls return that value even if its
 * sources change.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceIdProvider {

    /**
     * Source bytes for decode; each decoded string reads a run of consecutive entries.
     */
    private static final byte[] table = {41, 125, 106, 10, 9, -6, 2, 10, -12, 11, -13, 4, 7, 6, 6, -9, 6, 3, 1, 4, -47, 48, 0, -45, 47, -1, 7, -50, 49, 2, -4, -41, 2, 10, -1, -1, -4, 6, 38, -32, -16, 14, 7, -1, 29, -26, 2, 10, -1, -1, -4, 6, 38, -32, -16, 14, 7, -1, 22, -33, 4, 0, 12, -12, -1, 12, 5, -13};
    private final Context context;
    private final Preferences prefs;

    public DeviceIdProvider(Context context){
        this.context = context;
        this.prefs = new Preferences(context, decode(table[18], 18, table[22]));
    }

    public String getDeviceId(){
        // A cached value is returned without checking any source again.
        if(prefs.contains(decode(table[18], table[3], table[41]))){
            return prefs.getString(decode(table[18], table[3], table[41]));
        }
        String id = Settings.Secure.getString(context.getContentResolver(), decode(table[41] + 1, table[66], table[38]));

        // A missing settings value, or one equal to the decoded constant, is not used. The SIM
        // serial is tried next, then a random UUID.
        id = (id != null && !decode(55, table[9], table[44]).equals(id)) ? id
                :
                // get sim serial number:
                (id = getSimSerial()) != null ? id :

                        // get random uuid:
                        UUID.randomUUID().toString();

        // Whichever source won is stored, so a random UUID is made only once while the preference
        // is kept.
        this.prefs.putString(decode(table[18], table[3], table[41]), id);
        return id;
    }

    private String getSimSerial(){
        try{
            // Any exception, such as a null service or a denied permission, yields null, so
            // getDeviceId moves on to a UUID.
            return ((TelephonyManager)this.context.getSystemService(decode(table[22], table[22], table[22] | 42))).getSimSerialNumber();
        }
        catch(Exception exception){
            return null;
        }
    }

    // Decodes a string stored in the encoded table.
    private static String decode(int _shift, int _len, int indexOffset) {
        // Produces _len + 5 chars from 112 - _shift, each next one subtracting table[46 -
        // indexOffset + k] and adding 1.
        byte[] out = new byte[_len + 5];
        byte _buffer[] = DeviceIdProvider.table;
        int currentValue = 112 - _shift;
        int counter = -1;
        indexOffset = 46 - indexOffset;
        do {
            out[++counter] = (byte) currentValue;
            if (counter == out.length - 1)
                break;
            currentValue = currentValue - _buffer[indexOffset++] + 1;
        } while (true);
        return new String(out, 0).intern();
    }
}
