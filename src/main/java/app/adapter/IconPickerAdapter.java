package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class IconPickerAdapter extends ArrayAdapter {
    /**
     * Display order of icon indexes; for example, 6 appears third, between 1 and 2.
     */
    public static Integer[] ICON_INDEXES = {0, 1, 6, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14};

    public IconPickerAdapter(Context context, int resource, Integer[] objects) {
        super(context, resource, objects);
    }

    /**
     * A new view is inflated on every call and convertView is ignored. The getContext() cast
     * requires an Activity context.
     */
    private View createIconView(int position, View convertView, ViewGroup parent) {
        View view = ((Activity) getContext()).getLayoutInflater().inflate(2131493008, parent, false);
        ImageView iconImageView = (ImageView) view.findViewById(2131296618);
        // An index outside 0..14 leaves the image at the layout default.
        switch ((Integer) getItem(position)) {
            case 0:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231045));
                break;
            case 1:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231053));
                break;
            case 2:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131230976));
                break;
            case 3:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231055));
                break;
            case 4:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231065));
                break;
            case 5:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231120));
                break;
            case 6:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131230977));
                break;
            case 7:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231097));
                break;
            case 8:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231107));
                break;
            case 9:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231131));
                break;
            case 10:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131230991));
                break;
            case 11:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231047));
                break;
            case 12:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231042));
                break;
            case 13:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231006));
                break;
            case 14:
                iconImageView.setImageDrawable(getContext().getResources().getDrawable(2131231077));
                break;
        }
        return view;
    }

    @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter, android.widget.SpinnerAdapter
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createIconView(position, convertView, parent);
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        return createIconView(position, convertView, parent);
    }
}
