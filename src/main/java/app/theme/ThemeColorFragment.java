/*
 * Shows five theme buttons, each tinted with its theme's primary color, and lets the user pick
 * one. onViewCreated registers the buttons in buttonsByTheme, keyed by theme name, then selects
 * the name stored in preferences. A click maps the button back to its name and calls selectTheme,
 * which moves the check mark, recolors two preview views and saves the choice through ThemeColors.
 */
package app.theme;

import com.beldetor.qnotelistfree.R;
import app.notes2.ColorThemes;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.beldetor.library.ColorResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import app.base.BaseFragment;

public class ThemeColorFragment extends BaseFragment {

	private String selectedTheme = "DEFAULT";
	/**
	 * Maps a theme name to its ImageButton. addButton fills it, and both lookups below read it.
	 */
	private HashMap buttonsByTheme = new HashMap();
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			selectTheme(findThemeForButton((ImageButton) view));			
		}
	};
	
	
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(getLayoutId(), container, false);	
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getView() == null)
		{
			throw new NullPointerException("getView() is null");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Cleared first so that when the view is created again, buttons from the old view are not
		// kept or matched.
		buttonsByTheme.clear();
		addButton(view, R.id.theme_button_default, "DEFAULT");
		addButton(view, R.id.theme_button_blue, "BLUE");
		addButton(view, R.id.theme_button_light_green, "LIGHT_GREEN");
		addButton(view, R.id.theme_button_indigo, "INDIGO");
		addButton(view, R.id.theme_button_pink, "PINK");

		// If the stored name is none of the five keys, no button gets the check mark, but the
		// previews still use that name.
		selectTheme(ThemeColors.getThemeName(getContext()));
	}
	
	private void addButton(View view, int resId, String theme)
	{		
		ImageButton button = (ImageButton) view.findViewById(resId);
		setViewBackground(button, createButtonTint(ColorResolver.getNamedColor(getContext(), theme, R.color.colorPrimary)));
		button.setOnClickListener(clickListener);
		buttonsByTheme.put(theme, button);
	}
	
	private Drawable createButtonTint(int color)
	{
		// mutate() gives this drawable its own state, so the color filter set next does not tint
		// other drawables loaded from the same resource.
		Drawable bg = getContext().getResources().getDrawable(R.drawable.theme_checkable_tint).mutate();
		bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		return bg;
	}
	
	private Drawable createBackgroundTint(int color)
	{
		Drawable bg = getContext().getResources().getDrawable(R.drawable.theme_tint).mutate();
		bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);		
		return bg;
	}
	
	private String findThemeForButton(ImageButton button)
	{
		// Matches by identity, and a button that is not in the map falls back to DEFAULT.
		Iterator<Entry<String, ImageButton>> itty = buttonsByTheme.entrySet().iterator();
		while (itty.hasNext())
		{
			Entry<String, ImageButton> e = itty.next();
			if (e.getValue() == button)
				return e.getKey();
		}
		return "DEFAULT";
	}
	
	private void setViewBackground(View view, Drawable background)
	{
		view.setBackground(background);
	}
	
	private void selectTheme(String theme)
	{
		selectedTheme = theme;
		Iterator<Entry<String, ImageButton>> itty = buttonsByTheme.entrySet().iterator();
		while (itty.hasNext())
		{
			Entry<String, ImageButton> e = itty.next();
			// Clearing the image on every other button leaves the check mark on at most the
			// selected one.
			if (e.getKey().equals(theme)) {
				e.getValue().setImageResource(R.drawable.check);	
			} else
				e.getValue().setImageDrawable(null);
			
		}
		
		getView().findViewById(R.id.theme_Color).setBackgroundColor(ColorResolver.getNamedColor(getContext(), theme, R.color.colorPrimary));
		
		setViewBackground(getView().findViewById(R.id.theme_tintColor), createBackgroundTint(ColorThemes.getPrimaryColor(getContext(), theme)));
		// Writes the name back even on the first call from onViewCreated, where it was just read.
		ThemeColors.setThemeName(getContext(), theme);
		
	}

	
	protected int getLayoutId()
	{
		return R.layout.activity_themecolor;
	}
}
