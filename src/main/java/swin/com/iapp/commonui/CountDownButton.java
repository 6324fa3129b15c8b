/*
 * A button that counts down a set number of seconds, shows the time left through a format string,
 * and brings back its resting text when the count ends. Layout attributes set the format,
 * duration, tick interval and whether the button stays clickable. A click starts the countdown
 * directly, but if a start listener is set the click only notifies that listener. At most one
 * timer runs at a time. The timer field is cleared on finish and on cancel, which is what allows
 * the next start.
 */
package swin.com.iapp.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import swin.com.iapp.R;

//倒计时按钮
public class CountDownButton extends AppCompatButton {

    // 倒计时时间（秒）
    private int duration;
    // 间隔时间（秒）
    private int interval;

    /**
     * Non-null only while a countdown runs; startTimer refuses to start a second one while it is
     * set.
     */
    private CountDownTimer timer;
    /**
     * Field initializers run after the superclass constructor, so this picks up any text the
     * layout gave the button.
     */
    private CharSequence defaultText = getText();
    private String format;

    private CountDownTickListener tickListener;
    private CountDownFinishListener finishListener;
    private CountDownStartListener startListener;
    // 倒计时是否可点击
    private boolean keepEnabled;


    public CountDownButton(Context context) {
        this(context, null);
    }

    public CountDownButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // duration defaults to 120 s and interval to 1 s.
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.CountDownButton);
        // 格式化文字倒计时，例如：%ds；未设置时默认 %ds
        format = a.getString(R.styleable.CountDownButton_cdb_format);
        if (format == null) {
            format = "%ds";
        }
        duration = a.getInt(R.styleable.CountDownButton_cdb_duration, 120);
        interval = a.getInt(R.styleable.CountDownButton_cdb_interval, 1);
        keepEnabled = a.getBoolean(R.styleable.CountDownButton_cdb_keepEnabled, false);

        setOnClickListener(new DefaultClickListener());
        a.recycle();
        // 默认居中
        setGravity(Gravity.CENTER);
        // An empty XML text falls back to format applied to 0, so "%ds" gives "0s".
        setDefaultText(defaultText);
    }

    /**
     * A click with a start listener set does not start the timer, so this is how that path begins
     * counting.
     */
    public void startCountDown() {
        startTimer(duration, interval);
    }

    /**
     * 开启定时器
     *
     * @param duration 时长
     * @param interval 间隔
     */
    public void startTimer(int duration, int interval) {
        // A call during a running countdown is ignored, and its duration and interval are dropped.
        if (timer != null) {
            return;
        }

        // Seconds become milliseconds in int arithmetic, so duration must stay below about
        // 2,147,483 s. The defaults give 120000 ms in total with 1000 ms ticks.
        timer = new CountDownTimer(duration * 1000, interval * 1000) {
            @Override
            public void onFinish() {
                setEnabled(true);

                setText(defaultText);
                if (finishListener != null) {
                    finishListener.onFinish();
                }
                // Clearing the reference is what lets a later click or startCountDown begin again.
                CountDownButton.this.cancelTimer();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // With keepEnabled the button stays clickable, but a click that reaches startTimer
                // during the count is ignored.
                if (isEnabled() && !keepEnabled) {
                    setEnabled(false);
                }
                // Rounds the time left up: 119987 ms gives ceil(119.987) = 120, which "%ds" shows
                // as "120s".
                setText(String.format(format, (int) Math.ceil(millisUntilFinished / 1000.0)));
                if (tickListener != null) {
                    tickListener.onTick(millisUntilFinished);
                }
            }
        };

        timer.start();
    }

    /**
     * 取消定时器
     */
    public void cancelTimer() {
        // Only stops further ticks. Text and enabled state stay as the last tick left them, and
        // the finish listener is not called.
        if (timer == null) {
            return;
        }

        timer.cancel();
        timer = null;
    }

    /**
     * 设置结束回调
     */
    public void setCountDownFinishListener(CountDownFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * 设置默认文字
     */
    public void setDefaultText(CharSequence text) {
        // Reads format, so that field must already be set. The new text only appears when a
        // countdown finishes, because this method never calls setText.
        if (TextUtils.isEmpty(text)) {
            defaultText = String.format(format, 0);
        } else {
            defaultText = text;
        }
    }

    /**
     * 定时器设置时间，回调时间
     */
    public void setOnCountDownListener(CountDownTickListener countDownListener) {
        this.tickListener = countDownListener;
    }

    /**
     * 点击时回调，设置后点击不再自动开始倒计时
     */
    public void setOnStartCountDownListener(CountDownStartListener startListener) {
        this.startListener = startListener;
    }

    private class DefaultClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The timer is not started here, so the listener has to call startCountDown or
            // startTimer itself.
            if (startListener != null) {
                startListener.onStart();
            } else {
                startTimer(duration, interval);
            }
        }

    }

    public interface CountDownTickListener {
        void onTick(long millisUntilFinished);
    }

    /**
     * 倒计时结束的回调
     */
    public interface CountDownFinishListener {
        void onFinish();
    }

    /**
     * 开始倒计时调用的回调
     */
    public interface CountDownStartListener {
        void onStart();
    }

}
