/*
 * Spinner adapter that shows each item as an icon. The closed spinner and its drop-down list both
 * go through createIconView, which inflates a fresh item view and picks a drawable from the item's
 * integer value. The values 0 to 14 each map to one icon. The public ICON_INDEXES array lists all
 * fifteen values in a fixed order, with 6 placed third.
 */
package app.adapter;

import com.beldetor.qnotelistfree.R;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class IconPickerAdapter extends ArrayAdapter {
    /**
     * If the adapter is built from this array, position 2 holds the value 6 and shows the car
     * icon, while position 3 holds 2, the camera.
     */
    public static Integer[] ICON_INDEXES = {0, 1, 6, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14};

    /**
     * Items are the icon values, shown in array order.
     */
    public IconPickerAdapter(Context context, int resource, Integer[] objects) {
        super(context, resource, objects);
    }

    /**
     * convertView is not reused; each call inflates a new view.
     */
    private View createIconView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, because the layout inflater is taken by casting to one;
        // any other Context fails with a ClassCastException.
        View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.icon_picker_item, parent, false);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.icon_picker_image);
        // The item is unboxed for the switch, so a null item throws. A value outside 0 to 14
        // matches no case and leaves whatever image the layout provides.
        switch ((Integer) getItem(position)) {
            case 0:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_notes));
                break;
            case 1:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_books));
                break;
            case 2:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_camera));
                break;
            case 3:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_case));
                break;
            case 4:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_coffee));
                break;
            case 5:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_heart));
                break;
            case 6:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_car));
                break;
            case 7:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_music));
                break;
            case 8:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_settings));
                break;
            case 9:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_wallet));
                break;
            case 10:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_coins));
                break;
            case 11:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_mail));
                break;
            case 12:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_calendar));
                break;
            case 13:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_attach));
                break;
            case 14:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_cust_person));
                break;
        }
        return view;
    }

    /**
     * Drop-down rows look the same as the selected view.
     */
    @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter, android.widget.SpinnerAdapter
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createIconView(position, convertView, parent);
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        return createIconView(position, convertView, parent);
    }
}
