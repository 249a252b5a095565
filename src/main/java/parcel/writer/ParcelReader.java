/*
 * Callers first use readHeader to get the object end. For each field they call readFieldHeader,
 * then use getFieldId to pick a reader or skipField, and end with finishHeader on that end. Each
 * reader consumes the size part of the header itself, so each field header must go to exactly one
 * reader or to skipField.
 */
package parcel.writer;

import android.os.BadParcelableException;
import android.os.Parcel;

/**
 * Reads the id-tagged fields that ParcelWriter writes. Each field starts with one int whose low 16
 * bits hold the id and high 16 bits the payload size; size 0xffff means a second int follows with
 * the real byte length.
 */
public abstract class ParcelReader {
    /**
     * Reads the outer object header (id 20293) and returns the end position of the object, to be
     * passed to finishHeader after all fields are read.
     */
    public static int readHeader(Parcel in) {
        int header = readFieldHeader(in);
        // The size must be read before taking the position, so start lies after any extended size
        // int.
        int size = readSize(in, header);
        int start = in.dataPosition();
        if (getFieldId(header) != 20293) {
            throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        // end < start catches an int overflow of start + size.
        if (end < start || end > in.dataSize()) {
            throw new BadParcelableException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    public static void finishHeader(Parcel in, int end) {
        // Any position other than end throws, whether the fields read too far or stopped short.
        if (in.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
    }

    public static int readFieldHeader(Parcel in) {
        return in.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xffff;
    }

    public static void skipField(Parcel in, int header) {
        int size = readSize(in, header);
        in.setDataPosition(in.dataPosition() + size);
    }

    public static int readInt(Parcel in, int header) {
        checkSize(in, header, 4);
        return in.readInt();
    }

    public static long readLong(Parcel in, int header) {
        checkSize(in, header, 8);
        return in.readLong();
    }

    /**
     * A size-0 field is a null string.
     */
    public static String readString(Parcel in, int header) {
        int size = readSize(in, header);
        int start = in.dataPosition();
        // A size-0 field leaves the position where it is, since there is no payload.
        if (size == 0) {
            return null;
        }
        String value = in.readString();
        // Jumps to the field end, so any padding after the string inside the field is skipped.
        in.setDataPosition(start + size);
        return value;
    }

    private static int readSize(Parcel in, int header) {
        // Header 0x00040003 gives id 3 and size 4 with no extra read; a header whose high 16 bits
        // are all ones takes its size from the next int.
        return (header & 0xffff0000) != 0xffff0000 ? (header >> 16) & 0xffff : in.readInt();
    }

    private static void checkSize(Parcel in, int header, int expected) {
        int size = readSize(in, header);
        if (size != expected) {
            throw new BadParcelableException("Expected size " + expected + " got " + size);
        }
    }
}
