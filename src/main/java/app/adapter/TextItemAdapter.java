/*
 * String list adapter that inflates rows from the layout given to the constructor, through an
 * inflater the subclass supplies. Each string goes into a backup_item_text view, or into the
 * platform text1 view when that one is missing.
 */
package app.adapter;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public abstract class TextItemAdapter extends ArrayAdapter {
    private int style;

    public TextItemAdapter(Context context, int i, String[] strArr) {
        super(context, i, strArr);
        this.style = i;
    }

    protected abstract LayoutInflater createInflater();

    @Override // android.widget.ArrayAdapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Recycled rows are reused as they are, so every row shares this one layout.
            view = createInflater().inflate(this.style, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.backup_item_text);
        if (textView == null) {
            textView = (TextView) view.findViewById(android.R.id.text1);
        }
        textView.setText((CharSequence) getItem(i));
        return view;
    }
}
