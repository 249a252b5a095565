/*
 * Rebuilds a Feature from a Parcel. It reads a header that marks where the object's data ends,
 * then reads tagged fields up to that position. Field 1 is kept as a string, field 2 as an int and
 * field 3 as a long, and any other id is skipped.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

import parcel.writer.ParcelReader;

public final class FeatureCreator
        implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(final Parcel in) {
    final int header = ParcelReader.readHeader(in);
    String s = null;
    int n = 0;
    // Absent fields keep these defaults, so a parcel holding only field 1 yields Feature(s, 0,
    // -1).
    long long1 = -1L;

    while (in.dataPosition() < header) {
      final int fieldHeader = ParcelReader.readFieldHeader(in);
      final int fieldId = ParcelReader.getFieldId(fieldHeader);
      if(fieldId != 1) {
        if(fieldId != 2) {
          if(fieldId != 3) {
            ParcelReader.skipField(in, fieldHeader);
            continue;
          }

          long1 = ParcelReader.readLong(in, fieldHeader);
          continue;
        }

        n = ParcelReader.readInt(in, fieldHeader);
        continue;
      }

      s = ParcelReader.readString(in, fieldHeader);
    }

    ParcelReader.finishHeader(in, header);
    return new Feature(s, n, long1);
  }


  @Override
  public final Object[] newArray(final int n) {
    return new Feature[n];
  }
}
