package com.beldetor.qnotelistfree.widgets;

import widget.WidgetViewsService;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service for the Upcoming Events List Widget. Returns an UpcomingEventsWidgetFactory
 */
public class Upcoming_Events_List_Widget_Service extends WidgetViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is passed so the factory does not hold this service.
        return new UpcomingEventsWidgetFactory(this.getApplicationContext(), intent);
    }
}
