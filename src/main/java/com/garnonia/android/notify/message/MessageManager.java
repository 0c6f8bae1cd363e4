/*
 * Drives an in-layout banner for one pushed message at a time. parseMessage stores a successfully
 * parsed MessageInfo as the current message; show fills the icon, label, title and content and
 * slides the banner in, and when that animation ends a 30-second timer is posted with this object
 * as the Runnable. Either a button click or the timer starts the slide-out, whose end hides the
 * view, cancels the timer and marks the message read so show skips it afterward. A message must
 * have been parsed before a click or timer fires, since both paths use the current message.
 */
package com.garnonia.android.notify.message;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;

import java.util.HashMap;

public class MessageManager implements View.OnClickListener, Runnable {
    /**
     * Static and keyed by message type; each constructor re-adds the same entries, so only type
     * "1" has an icon and label.
     */
    private static final HashMap<String, Integer> iconMap = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> textMap = new HashMap<String, Integer>();
    private MessageInfo messageInfo;
    private View rootView;
    private TextView messageText;
    private TextView titleText;
    private TextView contentText;
    private TextView knowButton;
    private TextView detailButton;
    private ImageView image;
    private boolean firstShow = true;
    private MessageClickListener listener;// 回调
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Bound to the main looper so run executes on the UI thread, where view and animation calls
     * are allowed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds the banner stays up after it finishes sliding in: 30 * 1000 = 30000.
     */
    private final int displayDuration = 30 * 1000;

    public MessageManager(View rootView, MessageClickListener listener) {
        initMaps();
        bindViews(rootView);
        this.listener = listener;
    }

    private void bindViews(View rootView) {
        this.rootView = rootView;
        image = (ImageView) this.rootView.findViewById(R.id.img_message);
        messageText = (TextView) this.rootView.findViewById(R.id.txt_message);
        titleText = (TextView) this.rootView.findViewById(R.id.txt_title);
        contentText = (TextView) this.rootView.findViewById(R.id.txt_content);
        knowButton = (TextView) this.rootView.findViewById(R.id.txt_know);
        detailButton = (TextView) this.rootView.findViewById(R.id.txt_view_detail);
        showAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.slide_visible_top);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The auto-hide timer starts when the slide-in ends.
                MessageManager.this.rootView.setVisibility(View.VISIBLE);
                handler.postDelayed(MessageManager.this, displayDuration);
            }
        });

        hideAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.slide_gone_bottom);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MessageManager.this.rootView.setVisibility(View.GONE);
                // Cancels any pending auto-hide, so a click that hid the banner is not followed by
                // a second slide-out when the timer would have fired.
                handler.removeCallbacks(MessageManager.this);
                messageInfo.setRead(true);
            }
        });
        knowButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
    }

    private void initMaps() {
        textMap.put("1", R.string.saas_message_notify_type_event);
        iconMap.put("1", R.drawable.ic_message_event);
    }

    /**
     * Empty input or a failed parse returns null and leaves the previous message in place, so a
     * later show still uses the old one.
     */
    public MessageInfo parseMessage(String messageJson) {
        MessageInfo info = null;
        if (!TextUtils.isEmpty(messageJson)) {
            info = MessageInfo.fromJson(messageJson);
        } else {
            Logger.log("messageJson is null");
        }
        if (null != info) {
            this.messageInfo = info;
        }
        return info;
    }

    public void show() {
        if (null != messageInfo && !messageInfo.isRead()) {
            final String type = messageInfo.getType();
            // A type with no map entry shows no icon and label.
            if (iconMap.containsKey(type)) {// 判断MessageInfo 的type值
                image.setImageResource(iconMap.get(type));
                messageText.setText(textMap.get(type));
            } else {
                image.setImageDrawable(null);
                messageText.setText("");
            }
            titleText.setText(messageInfo.getTitle());
            contentText.setText(messageInfo.getContent());
            // Runs once per instance.
            if (firstShow) {
                rootView.setVisibility(View.VISIBLE);
                rootView.setVisibility(View.GONE);
                firstShow = false;
            }
            // Drops any timer left from an earlier showing; the new 30-second wait is posted only
            // when this slide-in ends.
            handler.removeCallbacks(this);
            // A gone view is not drawn, so its animation would never run or end: it is shown first.
            rootView.setVisibility(View.VISIBLE);
            rootView.startAnimation(showAnimation);
            Logger.log("message show Ok");
        } else {
            Logger.logDebug("message show fail,because messageInfo is null");
        }
    }

    @Override
    public void onClick(final View v) {
        // The know button sets status "1" and reports type 1, the detail button sets "2" and
        // reports type 2; any other view id just hides the banner.
        switch (v.getId()) {
            case R.id.txt_know:// 点击 知道了
                messageInfo.setStatus("1");
                if (null != this.listener) {
                    this.listener.onClick(1, messageInfo);
                }
                break;
            case R.id.txt_view_detail:// 点击 查看详情
                messageInfo.setStatus("2");
                if (null != this.listener && null != messageInfo) {
                    this.listener.onClick(2, messageInfo);
                }
                break;
            default:
                break;
        }
        // The listener is notified before the slide-out starts, and the read flag is set only when
        // the slide-out ends.
        rootView.startAnimation(hideAnimation);
    }

    public interface MessageClickListener {
        /**
         * type is 1 or 2, matching the status just written into messageInfo.
         */
        void onClick(int type, MessageInfo messageInfo);
    }

    @Override
    public void run() {
        rootView.startAnimation(hideAnimation);
    }
}
