/*
 * An edit text that adds nothing to StyledEditText beyond the constructor used for XML inflation.
 */
package com.beldetor.qnotelistfree;

import android.content.Context;
import android.util.AttributeSet;

import com.beldetor.library.StyledEditText;

public class NoteEditText
  extends StyledEditText
{
  public NoteEditText(Context context, AttributeSet attr){
    super(context, attr);
  }
}
