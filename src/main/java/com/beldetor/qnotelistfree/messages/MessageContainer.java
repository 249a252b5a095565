/*
 * Runs a queue of FeatureCheck objects one at a time and shows or removes message views in a
 * LinearLayout. start() begins at the first check. Each check's result callback shows that check's
 * message, or removes shown messages of its class, and then starts the next check. Shown messages
 * get OK and discard listeners that remove them. The layout is hidden whenever no message is
 * shown, or when the queue finishes with nothing shown.
 */
package com.beldetor.qnotelistfree.messages;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.checks.FeatureCheck;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A container for messages.
 */
public class MessageContainer {

    /**
     * A listener that can be used to get notified each time a new message is shown.
     */
    public interface MessageListener {
        /**
         * Called at the end of showMessage(), after the view has been added and the container made
         * visible.
         */
        void onMessageShown(BaseMessageView senderView);
    }

    /**
     * Views currently attached to the container, in the order they were shown. The layout shows
     * them newest first, because each one is added at index 0.
     */
    private final List<BaseMessageView> shownMessages = new ArrayList<>();
    private final List<FeatureCheck> pendingMessages = new ArrayList<>();
    /**
     * Index into pendingMessages of the check that is currently running. start() sets it to -1 so
     * the first increment lands on 0.
     */
    private int currentIndex;
    private LinearLayout container;
    private MessageListener listener = null;

    /**
     * A weak reference, so this object does not keep the context alive. Once it is collected,
     * getContext() returns null and factoryListener stops the chain.
     */
    private WeakReference<Context> contextRef;

    /**
     * The field is read once, so the null check and the call use the same listener.
     */
    private void notifyListener(BaseMessageView senderView) {
        MessageListener listenerRef = listener;
        if (listenerRef != null) {
            listenerRef.onMessageShown(senderView);
        }
    }

    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof BaseMessageView) {
                // BaseMessageView passes itself to this listener, so v is the message that was
                // clicked.
                removeMessage((BaseMessageView) v);
            }
        }
    };

    private final View.OnClickListener discardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof BaseMessageView) {
                removeMessage((BaseMessageView) v);
            }
        }
    };

    /**
     * If the context is gone, it returns before showNextPending(), so the remaining checks never
     * start and visibility stays unchanged. A true result adds the message unless one of the exact
     * same class is already shown. A false result removes every shown message of that class.
     */
    private FeatureCheck.ResultListener factoryListener = new FeatureCheck.ResultListener() {
        @Override
        public void onResult(FeatureCheck checkObject, boolean result) {
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            if (result) {
                if (!containsMessageOfType(checkObject.getMessageClass())) {
                    showMessage(checkObject.createMessage(ctx));
                }
            } else {
                removeMessagesOfType(checkObject.getMessageClass());
            }
            showNextPending();
        }
    };

    /**
     * Creates a new instance of the message container
     *
     * @param container The Layout that contains the message views.
     */
    public MessageContainer(Context context, LinearLayout container) {
        contextRef = new WeakReference<>(context);
        this.container = container;
    }


    /**
     * The next check starts only from the previous check's callback, so checks never overlap. With
     * three checks the index runs 0, 1, 2, and then 3 fails the size test and ends the chain.
     */
    private void showNextPending() {
        currentIndex++;
        if (currentIndex < pendingMessages.size()) {
            pendingMessages.get(currentIndex).start(getContext(), factoryListener);
        } else {
            if (shownMessages.size() == 0) {
                container.setVisibility(View.GONE);
            }
        }
    }

    private Context getContext() {
        return contextRef.get();
    }

    /**
     * Checks run in insertion order. A check added after the chain has passed the end does not run
     * until start() is called again.
     */
    public void addPendingMessage(FeatureCheck check) {
        pendingMessages.add(check);
    }

    /**
     * Invokes the processor to kickstart the generation of messages.
     */
    public void start() {
        // Set the current index to -1 so that we start with index 0 whenever showNextPending is
        // called
        currentIndex = -1;
        showNextPending();
    }

    public boolean containsMessageOfType(Class messageClass) {
        for (int i = 0; i < shownMessages.size(); i++) {
            // Exact runtime class comparison, so a subclass of messageClass does not count as a
            // match.
            if (shownMessages.get(i).getClass().equals(messageClass)) {
                return true;
            }
        }
        return false;
    }

    public void removeMessage(BaseMessageView messageView) {
        // If messageView was never shown, nothing is removed, but the container is still hidden
        // when the list is empty.
        if (shownMessages.contains(messageView)) {
            container.removeView(messageView);
            shownMessages.remove(messageView);
        }
        if (shownMessages.size() == 0) {
            container.setVisibility(View.GONE);
        }
    }

    public void removeMessagesOfType(Class messageClass) {
        // Walks backwards because removeMessage() shrinks the list, which keeps the indices not
        // yet visited valid.
        for (int i = shownMessages.size() - 1; i >= 0; i--) {
            if (shownMessages.get(i).getClass().equals(messageClass)) {
                removeMessage(shownMessages.get(i));
            }
        }
    }

    /**
     * Sets the listener
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void showMessage(BaseMessageView messageView) {
        if (container == null) return;
        // This does not check for duplicates; factoryListener guards with containsMessageOfType()
        // first. The view's own OK and discard listeners are then replaced with the container's
        // removal listeners.
        container.addView(messageView, 0);
        shownMessages.add(messageView);

        messageView.setOnOkButtonClicked(okClickListener);
        messageView.setOnDiscardButtonClicked(discardClickListener);
        container.setVisibility(View.VISIBLE);
        notifyListener(messageView);
    }
}
