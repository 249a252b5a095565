/*
 * Note list adapter with three row types: headers and footers that show only a title, and event
 * rows. Event rows show date columns, highlighted search matches, a reminder or done icon, a
 * priority icon and note colors. getView reads the note at a position, picks its layout by view
 * type and fills the row. setFilterText and setSelectedPosition change state that later getView
 * calls read. One Calendar instance is reused for every row's date breakdown, and colors are
 * loaded once in the constructor.
 */
package app.adapter;

import android.text.Spanned;
import com.beldetor.qnotelistfree.R;
import app.notes2.NoteHelper.Note;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public abstract class EventListAdapter extends ArrayAdapter {
    /**
     * Reused for every row: it is set to the row's date just before its fields are read, so its
     * value matters only within one getView call.
     */
    private final Calendar calendar;
    /**
     * Search text; null or empty turns highlighting off.
     */
    private String filterText;
    private int defaultTextColor;
    private int highlightColor;
    private int layoutResId;
    private int secondaryTextColor;
    /**
     * Position of the selected row, or -1 for none.
     */
    protected int selectedPosition = -1;

    /**
     * Maps a 0-based Calendar.MONTH value to its localized name, so 0 gives January and 11 gives
     * December; any other value yields an empty string.
     */
    private String getMonthName(int calMonth) {
        switch (calMonth) {
            case 0:
                return getContext().getString(R.string.january);
            case 1:
                return getContext().getString(R.string.february);
            case 2:
                return getContext().getString(R.string.march);
            case 3:
                return getContext().getString(R.string.april);
            case 4:
                return getContext().getString(R.string.may);
            case 5:
                return getContext().getString(R.string.june);
            case 6:
                return getContext().getString(R.string.july);
            case 7:
                return getContext().getString(R.string.august);
            case 8:
                return getContext().getString(R.string.september);
            case 9:
                return getContext().getString(R.string.october);
            case 10:
                return getContext().getString(R.string.november);
            case 11:
                return getContext().getString(R.string.december);
            default:
                return "";
        }
    }

    /**
     * Loads the primary text color for titles and day numbers, the secondary color for the other
     * labels, and the highlight color behind search matches.
     */
    private void loadColors(Context context) {
        Resources resources = context.getResources();
        this.defaultTextColor = resources.getColor(R.color.note_list_primary_text);
        this.secondaryTextColor = resources.getColor(R.color.note_list_secondary_text);
        this.highlightColor = resources.getColor(R.color.search_highlight);
    }

    /**
     * Returns false because header rows are disabled through isEnabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Supplied by subclasses; getView calls it only when it has no recycled view to reuse.
     */
    protected abstract LayoutInflater createInflater();

    public EventListAdapter(Context context, int resourceId, List objects) {
        super(context, resourceId, objects);
        this.filterText = null;
        this.layoutResId = resourceId;
        this.calendar = new GregorianCalendar();
        loadColors(context);
    }

    /**
     * Scans the current items in order and returns the first note with the id, or null if none
     * matches.
     */
    public Note findItemById(long id) {
        for (int i = 0; i < getCount(); i++) {
            Note note = (Note) getItem(i);
            if (note != null && note.getId() == id) {
                return note;
            }
        }
        return null;
    }

    /**
     * With no selection (-1) this returns -1 instead of an item id; with position 3 it returns the
     * id of the note at that position.
     */
    public long getSelectedItemId() {
        int i = this.selectedPosition;
        return i > -1 ? getItemId(i) : -1L;
    }

    public void setFilterText(String str) {
        this.filterText = str;
    }

    /**
     * Stores the position and notifies the list, so the rows are bound again.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return ((Note) getItem(position)).getId();
    }

    /**
     * Type 1 is a header and type 2 a footer; anything else falls back to the base class type.
     * getViewTypeCount must stay in step with these values.
     */
    @Override
    public int getItemViewType(int i) {
        Note note = (Note) getItem(i);
        if (note.isHeader()) {
            return 1;
        }
        return note.isFooter() ? 2 : super.getItemViewType(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int itemViewType = getItemViewType(position);
        // A view is inflated only when none is recycled. A recycled view matches this type because
        // the list recycles views per view type.
        if (convertView == null) {
            LayoutInflater createInflater = createInflater();
            if (itemViewType != 1) {
                view = itemViewType != 2 ? createInflater.inflate(this.layoutResId, parent, false) : createInflater.inflate(R.layout.event_list_footer, parent, false);
            } else {
                view = createInflater.inflate(R.layout.event_list_header, parent, false);
            }
        } else {
            view = convertView;
        }
        Note note = (Note) getItem(position);
        // Header and footer rows show only the note title.
        if (itemViewType == 1 || itemViewType == 2) {
            ((TextView) view.findViewById(R.id.title_label)).setText(note.getTitle());
            return view;
        }
        TextView titleTextView = (TextView) view.findViewById(R.id.title_label);
        TextView dayTextView = (TextView) view.findViewById(R.id.row_day_of_month);
        TextView weekDayTextView = (TextView) view.findViewById(R.id.row_weekday);
        TextView monthTextView = (TextView) view.findViewById(R.id.row_month);
        ImageView priorityImageView = (ImageView) view.findViewById(R.id.row_priority_image);
        TextView descTextView = (TextView) view.findViewById(R.id.description_label);
        TextView timeTextView = (TextView) view.findViewById(R.id.row_time);
        TextView dateTextView = (TextView) view.findViewById(R.id.date_label);
        boolean hasReminder = note.getReminderDate() != null;
        // The reminder time, when present, replaces the planned date for the date columns, the
        // overdue check and the time label. Without either date, the last edited date is shown.
        long plannedDate = hasReminder ? note.getReminderDate()
                : note.getPlannedDate() != null ? note.getPlannedDate() : note.getEditedDate();
        String title = note.getTitle();
        // Highlights every case-insensitive match of the filter text and moves past each match, so
        // hits never overlap. For filter "ab" and title "Abab", the spans cover 0–2 and 2–4.
        if (this.filterText != null && this.filterText.length() > 0) {
            Spannable spannableString = new SpannableString(title);
            String lowerCase = title.toLowerCase();
            int indexOf = lowerCase.indexOf(this.filterText.toLowerCase());
            while (indexOf > -1) {
                spannableString.setSpan(new BackgroundColorSpan(this.highlightColor), indexOf, indexOf + this.filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                indexOf = lowerCase.indexOf(this.filterText.toLowerCase(), indexOf + this.filterText.length());
            }
            titleTextView.setText(spannableString);
        } else {
            titleTextView.setText(title);
        }
        // Only notes with a reminder show a time, formatted with the device's time format.
        if (hasReminder) {
            timeTextView.setText(DateFormat.getTimeFormat(getContext()).format(Long.valueOf(plannedDate)));
            timeTextView.setVisibility(View.VISIBLE);
        } else {
            timeTextView.setVisibility(View.GONE);
        }
        // The preview uses the same highlighting loop as the title.
        if (this.filterText != null && this.filterText.length() > 0) {
            Spannable spannableString2 = new SpannableString(note.getPreview());
            String lowerCase2 = note.getPreview().toLowerCase();
            int indexOf2 = lowerCase2.indexOf(this.filterText.toLowerCase());
            while (indexOf2 > -1) {
                spannableString2.setSpan(new BackgroundColorSpan(this.highlightColor), indexOf2, indexOf2 + this.filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                indexOf2 = lowerCase2.indexOf(this.filterText.toLowerCase(), indexOf2 + this.filterText.length());
            }
            descTextView.setText(spannableString2);
        } else {
            descTextView.setText(note.getPreview());
        }
        this.calendar.setTimeInMillis(plannedDate);
        // "%td" prints the day of month with two digits, so the 5th shows as "05".
        dayTextView.setText(String.format("%td", this.calendar));
        // Layouts without a month label show the weekday and month together in one label, on two
        // lines.
        if (monthTextView != null) {
            weekDayTextView.setText(this.calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            monthTextView.setText(getMonthName(this.calendar.get(Calendar.MONTH)));
        } else {
            weekDayTextView.setText(this.calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + "\n" + getMonthName(this.calendar.get(Calendar.MONTH)));
        }
        // The date label always shows the edited date, whatever date drives the day columns.
        String editedDate = DateFormat.getDateFormat(getContext()).format(new Date(note.getEditedDate()));
        if (dateTextView != null) {
            dateTextView.setText(editedDate);
        }
        // A color of 0 means none, so the default primary and secondary colors are used. Any other
        // color tints the title, preview, day, weekday, time and month labels alike.
        int color = note.getColor();
        if (color != 0) {
            titleTextView.setTextColor(color);
            descTextView.setTextColor(color);
            dayTextView.setTextColor(color);
            weekDayTextView.setTextColor(color);
            timeTextView.setTextColor(color);
            if (monthTextView != null) {
                monthTextView.setTextColor(color);
            }
        } else {
            titleTextView.setTextColor(this.defaultTextColor);
            dayTextView.setTextColor(this.defaultTextColor);
            descTextView.setTextColor(this.secondaryTextColor);
            weekDayTextView.setTextColor(this.secondaryTextColor);
            timeTextView.setTextColor(this.secondaryTextColor);
            if (monthTextView != null) {
                monthTextView.setTextColor(this.secondaryTextColor);
            }
        }
        int progress = note.getProgress();
        ImageView reminderImageView = (ImageView) view.findViewById(R.id.row_reminder_image);
        ImageView doneImageView = (ImageView) view.findViewById(R.id.row_done_image);
        // Progress 1 shows the done icon in place of any reminder icon. Otherwise a reminder shows
        // the missed icon once the current time is past the reminder time; a reminder set an hour
        // ago is shown as missed.
        if (progress == 1) {
            reminderImageView.setVisibility(View.GONE);
            doneImageView.setVisibility(View.VISIBLE);
        } else {
            doneImageView.setVisibility(View.GONE);
            if (hasReminder) {
                if (System.currentTimeMillis() > plannedDate) {
                    reminderImageView.setVisibility(View.VISIBLE);
                    reminderImageView.setImageResource(R.drawable.ic_reminder_missed);
                } else {
                    reminderImageView.setVisibility(View.VISIBLE);
                    reminderImageView.setImageResource(R.drawable.ic_reminder);
                }
            } else {
                reminderImageView.setVisibility(View.GONE);
            }
        }
        // Priorities 0 to 2 keep the icon's space but hide it. 4 shows high, 6 low and 8 medium.
        // Any other value leaves the icon as it was.
        int priority = note.getPriority();
        if (priority == 0 || priority == 1 || priority == 2) {
            priorityImageView.setVisibility(View.INVISIBLE);
        } else if (priority != 4) {
            if (priority != 6) {
                if (priority == 8) {
                    priorityImageView.setVisibility(View.VISIBLE);
                    priorityImageView.setImageResource(R.drawable.priority_medium);
                }
            } else {
                priorityImageView.setVisibility(View.VISIBLE);
                priorityImageView.setImageResource(R.drawable.priority_low);
            }
        } else {
            priorityImageView.setVisibility(View.VISIBLE);
            priorityImageView.setImageResource(R.drawable.priority_high);
        }
        return view;
    }

    /**
     * Three types: the default row, the header (1) and the footer (2).
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Headers cannot be clicked; footers and event rows can.
     */
    @Override
    public boolean isEnabled(int position) {
        return !((Note) getItem(position)).isHeader();
    }
}
