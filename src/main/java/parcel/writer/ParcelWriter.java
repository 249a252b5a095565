/*
 * Writes fields into a Parcel in a tagged layout. Each field starts with an int whose low 16 bits
 * are the field id and high 16 bits its byte size. Fixed-size values (4 or 8 bytes, or 0 for a
 * nullable null) use that short header. Variable-size values set the high bits to all ones, write
 * a 0 length placeholder, and overwrite it with the real length once the value is written.
 * beginHeader and finishHeader wrap a whole object the same way, so every beginHeader needs a
 * finishHeader with the position it returned. A null passed as non-nullable writes nothing.
 */
package parcel.writer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class ParcelWriter {
    /**
     * Returns the position just after the length placeholder; pass it to finishHeader after all
     * fields are written.
     */
    public static int beginHeader(Parcel out) {
        return writeHeaderStart(out, 20293);
    }

    public static void finishHeader(Parcel out, int startPosition) {
        writeHeaderEnd(out, startPosition);
    }

    /**
     * A boolean takes a 4-byte int, 1 for true and 0 for false.
     */
    public static void writeBoolean(Parcel out, int id, boolean val) {
        writeHeaderShort(out, id, 4);
        out.writeInt(val?1:0);
    }

    /**
     * Every variable-size writer follows this pattern: header with placeholder, payload, then
     * length backfill.
     */
    public static void writeBundle(Parcel out, int id, Bundle in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        out.writeBundle(in);
        writeHeaderEnd(out, valuePos);
    }

    public static void writeByteArray(Parcel out, int id, byte[] in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        out.writeByteArray(in);
        writeHeaderEnd(out, valuePos);
    }

    public static void writeFloat(Parcel out, int id, float val) {
        writeHeaderShort(out, id, 4);
        out.writeFloat(val);
    }

    public static void writeBinder(Parcel out, int id, IBinder in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        out.writeStrongBinder(in);
        writeHeaderEnd(out, valuePos);
    }

    public static void writeInt(Parcel out, int id, int val) {
        writeHeaderShort(out, id, 4);
        out.writeInt(val);
    }

    public static void writeIntArray(Parcel out, int id, int[] in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        out.writeIntArray(in);
        writeHeaderEnd(out, valuePos);
    }

    /**
     * Writes the count and then each element; elements must be Integer, and a null element throws
     * when unboxed.
     */
    public static void writeIntList(Parcel out, int id, List in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        int size = in.size();
        out.writeInt(size);
        for(int i = 0; i < size; ++i) {
            out.writeInt((Integer)in.get(i));
        }
        writeHeaderEnd(out, valuePos);
    }

    public static void writeLong(Parcel out, int id, long val) {
        writeHeaderShort(out, id, 8);
        out.writeLong(val);
    }

    /**
     * A Long gets the fixed 8-byte header, so unlike variable-size values no length backfill is
     * needed.
     */
    public static void writeLongObject(Parcel out, int id, Long val, boolean nullable) {
        if(val == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        writeHeaderShort(out, id, 8);
        out.writeLong(val);
    }

    public static void writeParcelable(Parcel out, int id, Parcelable in, int flags, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        in.writeToParcel(out, flags);
        writeHeaderEnd(out, valuePos);
    }

    public static void writeString(Parcel out, int id, String in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        out.writeString(in);
        writeHeaderEnd(out, valuePos);
    }

    public static void writeStringArray(Parcel out, int id, String[] in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        out.writeStringArray(in);
        writeHeaderEnd(out, valuePos);
    }

    public static void writeStringList(Parcel out, int id, List in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        out.writeStringList(in);
        writeHeaderEnd(out, valuePos);
    }

    /**
     * Each element is prefixed by its byte length, or by 0 for a null element; flags go to every
     * element.
     */
    public static void writeParcelableArray(Parcel out, int id, Parcelable[] in, int flags, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        int length = in.length;
        out.writeInt(length);
        for(int i = 0; i < length; ++i) {
            Parcelable element = in[i];
            if(element == null) {
                out.writeInt(0);
            } else {
                writeParcelableInternal(out, element, flags);
            }
        }
        writeHeaderEnd(out, valuePos);
    }

    /**
     * Unlike the array version, elements are always written with flags 0.
     */
    public static void writeParcelableList(Parcel out, int id, List in, boolean nullable) {
        if(in == null) {
            if(nullable) {
                writeHeaderShort(out, id, 0);
            }
            return;
        }
        int valuePos = writeHeaderStart(out, id);
        int size = in.size();
        out.writeInt(size);
        for(int i = 0; i < size; ++i) {
            Parcelable element = (Parcelable) in.get(i);
            if(element == null) {
                out.writeInt(0);
            } else {
                writeParcelableInternal(out, element, 0);
            }
        }
        writeHeaderEnd(out, valuePos);
    }

    /**
     * For id 3 this writes 0xffff0003 and a 0 placeholder, and returns the position after the
     * placeholder.
     */
    private static int writeHeaderStart(Parcel out, int id) {
        out.writeInt(id | 0xffff0000);
        out.writeInt(0);
        return out.dataPosition();
    }

    /**
     * Example: start 16 and end 40 seek to 12, write 24 over the placeholder, then return to 40 so
     * writing continues at the end.
     */
    private static void writeHeaderEnd(Parcel out, int startPosition) {
        int endPosition = out.dataPosition();
        out.setDataPosition(startPosition - 4);
        out.writeInt(endPosition - startPosition);
        out.setDataPosition(endPosition);
    }

    private static void writeHeaderShort(Parcel out, int id, int size) {
        // For id 2 and size 4 this writes 0x00040002; an id needing more than 16 bits would spill
        // into the size bits.
        out.writeInt(id | (size << 16));
    }

    /**
     * Writes a placeholder of 1, the value, then replaces the placeholder with the value's byte
     * length and moves back to the end.
     */
    private static void writeParcelableInternal(Parcel out, Parcelable val, int flags) {
        int insertPoint = out.dataPosition();
        out.writeInt(1);
        int offsetPos = out.dataPosition();
        val.writeToParcel(out, flags);
        int valueEndPos = out.dataPosition();
        out.setDataPosition(insertPoint);
        out.writeInt(valueEndPos - offsetPos);
        out.setDataPosition(valueEndPos);
    }
}
