/*
 * Converts an ANT ChannelId to a dash-separated string of uppercase hex fields (device type,
 * device number, transmission type, pair flag as 1 or 0), and parses that form back.
 */
package eu.telreren.rouvy.android.ant;

import com.dsi.ant.message.ChannelId;

import java.util.Locale;

public class ProtocolFactory {

    public static String ChannelId2String(ChannelId chId)
    {
        return String.format(Locale.ENGLISH, "%X-%X-%X-%X",
            chId.getDeviceType(),
            chId.getDeviceNumber(),
            chId.getTransmissionType(),
            chId.getPair() ? 1 : 0
        );
    }

    public static ChannelId ChannelIdFromString(String chId)
    {
        if (chId == null) return null;
        String[] parts = chId.split("-");
        // Null input or any count of parts other than four gives null; a field that is not valid
        // hex throws NumberFormatException.
        if (parts.length != 4) return null;

        return new ChannelId(
            Integer.parseInt(parts[1], 16),
            Integer.parseInt(parts[0], 16),
            Integer.parseInt(parts[2], 16),
            Integer.parseInt(parts[3]) == 1
        );
    }

}
