/*
 * A compound text field that inflates its own layout and reads its attributes into fields. Once
 * the child views are found, it pushes those values into an EditText and the labels, icons,
 * countdown button and underline around it. Most setters store the value first and only touch a
 * child that exists, so values set before the lookup are applied by the initialization pass. A
 * bit-flag attribute chooses the right-hand extras: a clear icon, a password mode whose eye icon
 * toggles masking, and a countdown button. Focus and text callbacks from the EditText keep the
 * clear icon's visibility in step. An optional reference text pads the left label with space
 * entities until it is as wide as that text.
 */
package swin.com.iapp.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import swin.com.iapp.R;

public class QianbianEditText extends LinearLayout implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Starts true, matching the masked state, and flips on each tap of the eye icon.
     */
    private boolean contentHidden = true;
    /**
     * Cached from the EditText's focus and text callbacks. Together with editable and the clear
     * flag, they decide whether the clear icon shows.
     */
    private boolean focused, hasText;
    // 控件
    private EditText editText; // 输入框
    private ImageView rightIcon; // 右边图片
    private ImageView eyeIcon; // 眼睛
    private CountDownButton countDown; // 验证码
    private TextView leftText; // 左边文本
    private TextView rightText;// 右边文字
    private LinearLayout rightLayout;//右边文字的layout
    private LinearLayout spaceLayout;//额外的布局容器
    private LinearLayout paddedLayout;//增加上下内边距的布局
    private View editLine;//下划线
    // 属性
    private int inputType;
    private float textSize;
    private int hintColor;
    private String hint;
    private String text;
    private int textColor;
    private int gravity;
    /**
     * 0 or less means no limit; the attribute defaults to -1.
     */
    private int maxLength;
    private int maxLines;
    private Drawable rightIconDrawable; // 右边图片资源
    private String leftLabel; // 左边label
    private boolean countDownEnabled; // 倒计时
    /**
     * Bit flags: 0x1 is the clear icon, 0x10 is password mode with the eye icon, and 0x100 is the
     * countdown button. They are hex values and combine, so 0x11 gives a clearable password field.
     */
    private int rightType; // 右边类型
    private String rightLabel; // 右边label
    private boolean showEditLine;//是否有下划线
    private boolean hasRightMargin;//是否有右边距
    private float leftTextSize; // 左边文字大小
    private float verticalPadding;//上下内边距
    private String widthReferenceText; //左边文字补齐宽度时参照的文字
    /**
     * Characters that keyboard input is limited to. They are applied as a key listener without
     * changing the input type.
     */
    private String digits;
    private boolean editable;//是否可编辑，默认可以



    public QianbianEditText(Context context) {
        this(context, null);
    }

    public QianbianEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QianbianEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The children are attached here, before the attributes are read. The fields that point to
        // them are only filled in onFinishInflate.
        LayoutInflater.from(context).inflate(R.layout.layout_qianbian_edit, this);

        // getDimension returns pixels, which is why the text-size setters pass COMPLEX_UNIT_PX.
        float defaultSmallTextSize = getResources().getDimension(R.dimen.sp_15);
        // rightType defaults to the clear button only.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.QianbianEditText);
        hint = typedArray.getString(R.styleable.QianbianEditText_qbe_hint);
        hintColor = typedArray.getColor(R.styleable.QianbianEditText_qbe_hintColor, 0);
        text = typedArray.getString(R.styleable.QianbianEditText_qbe_text);
        textColor = typedArray.getColor(R.styleable.QianbianEditText_qbe_textColor, getResources().getColor(R.color.edit_text));
        textSize = typedArray.getDimension(R.styleable.QianbianEditText_qbe_textSize, defaultSmallTextSize);
        inputType = typedArray.getInt(R.styleable.QianbianEditText_qbe_inputType, InputType.TYPE_CLASS_TEXT);
        maxLength = typedArray.getInt(R.styleable.QianbianEditText_qbe_maxLength, -1);
        maxLines = typedArray.getInt(R.styleable.QianbianEditText_qbe_maxLines, 1);
        rightIconDrawable = typedArray.getDrawable(R.styleable.QianbianEditText_qbe_rightIcon);
        rightType = typedArray.getInt(R.styleable.QianbianEditText_qbe_rightType, 0X1);
        countDownEnabled = typedArray.getBoolean(R.styleable.QianbianEditText_qbe_countDownEnabled, true);
        leftLabel = typedArray.getString(R.styleable.QianbianEditText_qbe_leftText);
        showEditLine = typedArray.getBoolean(R.styleable.QianbianEditText_qbe_showEditLine, true);
        hasRightMargin = typedArray.getBoolean(R.styleable.QianbianEditText_qbe_hasRightMargin, false);
        verticalPadding = typedArray.getDimension(R.styleable.QianbianEditText_qbe_verticalPadding, getResources().getDimension(R.dimen.dp_17));
        digits = typedArray.getString(R.styleable.QianbianEditText_qbe_digits);
        editable = typedArray.getBoolean(R.styleable.QianbianEditText_qbe_editable, true);
        widthReferenceText = typedArray.getString(R.styleable.QianbianEditText_qbe_widthReferenceText);
        rightLabel = typedArray.getString(R.styleable.QianbianEditText_qbe_rightText);
        leftTextSize = typedArray.getDimension(R.styleable.QianbianEditText_qbe_leftTextSize, getResources().getDimension(R.dimen.sp_16));
        gravity = typedArray.getInt(R.styleable.QianbianEditText_qbe_gravity, 0);
        typedArray.recycle();
        // A view made in code has no attributes and no inflater to finish it, so it finishes itself.
        if (attrs == null) {
            onFinishInflate();
        }
    }

    /**
     * 获取一个字符串的在TextView中的宽度
     */
    private float measureTextWidth(String input) {
        // Uses leftText's paint, so the result reflects the left text size only after
        // setLeftTextSize has run. The measured width is increased by half a pixel.
        return leftText.getPaint().measureText(input) + 0.5f;
    }

    /**
     * 必须按照字体大小来计算目标长度，否则不准
     *
     * @param input        输入字符串
     * @param targetLength 目标宽度
     * @return 末尾补上空格实体后的字符串
     */
    private String padTextToWidth(String input, float targetLength) {
        // Text that is already at least as wide as the target comes back unchanged and free of
        // entities.
        float currentWidth = measureTextWidth(input);
        if (currentWidth >= targetLength) {
            return input;
        }

        char[] charArray = input.toCharArray();//转为单个字符
        String[] tempArray = new String[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            tempArray[i] = String.valueOf(charArray[i]);
        }
        // Each pass measures the text after Html.fromHtml, so the width compared is the one the
        // label will show. The returned string still holds the raw entities.
        while (currentWidth < targetLength){
            //在末尾追加空格实体，直到达到目标宽度
            input += "&#8197";
            currentWidth = measureTextWidth(Html.fromHtml(input).toString());
        }
        return input;
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // The order matters. The edit-text attributes go first so that the password flag in
        // setupRightActions can override the input type. The digits listener follows, so a
        // qbe_digits value replaces the password digit set. Label padding runs last because it
        // measures with the left text size, which has to be in place first.
        applyEditTextAttributes();
        applyRightIcon();
        setupRightActions();
        applyLeftText();
        applyRightText();
        applyEditLine();
        applyRightMargin();
        applyVerticalPadding();
        applyDigitsKeyListener();
        updateEditState();
        applyLeftTextPadding();
    }

    private void updateEditState(){
        if(editText != null){
            editText.setEnabled(editable);
        }

        // Turning editing off hides both icons, but turning it back on does not show them. The
        // clear icon returns through the focus and text callbacks, and the eye icon only through
        // setRightSwitchVisible.
        if(!editable){
            rightIcon.setVisibility(GONE);
            eyeIcon.setVisibility(GONE);
        }
    }

    private void applyDigitsKeyListener() {
        if(editText != null && !TextUtils.isEmpty(digits)){
            // Only the key listener changes, so the current input type, such as password, is kept.
            setKeyListenerOnly(DigitsKeyListener.getInstance(digits));
        }
    }

    private void applyVerticalPadding() {
        if(paddedLayout != null){
            // Adds to the existing padding instead of replacing it, truncated to whole pixels.
            // With 10 px of top padding and a 17 dp value of 34 px at density 2, the top becomes
            // 44 px.
            paddedLayout.setPadding(paddedLayout.getPaddingLeft(), (int) (paddedLayout.getPaddingTop() + verticalPadding),
                    paddedLayout.getPaddingRight(), (int) (paddedLayout.getPaddingBottom() + verticalPadding));
        }
    }

    private void applyRightMargin() {
        if(rightLayout != null){
            // The cast requires rightLayout to sit inside a RelativeLayout. The margin of 30 is in
            // raw pixels, not dp.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
            int margin = hasRightMargin ? 30 : 0;
            lp.rightMargin = margin;
        }
    }

    private void applyEditLine() {
        setEditLine(showEditLine);
    }

    private void applyLeftText() {
        setLeftText(leftLabel);
        setLeftTextSize(leftTextSize);
    }

    private void applyRightText() {
        setRightText(rightLabel);
    }

    private void setupRightActions() {//设置点击事件
        if(rightIcon == null || editText == null){
            return;
        }
        // 判断是否需要显示清除按钮
        if ((rightType & 0X1) == 0X1) {
            // Only the click action is set here. When the icon is visible is decided by
            // onFocusChange and onTextChanged.
            rightIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting empty text also runs onTextChanged, which sets hasText to false.
                    editText.setText("");
                    rightIcon.setVisibility(GONE);
                }
            });
        }
        if ((rightType & 0X10) == 0X10) { // 密码类型
            // Replaces any input type that came from the attributes.
            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
            // setKeyListenerOnly is used instead of setKeyListener so the password input type
            // survives, because setKeyListener also takes the listener's own input type. It comes
            // after setInputType, which installs a text key listener of its own.
            setInputType(inputType);
            setKeyListenerOnly(DigitsKeyListener.getInstance(getResources().getString(R.string.digits)));
            // The eye icon's image is not set here, so the layout's own image stays until the
            // first tap calls switchEyeState.
            if (eyeIcon != null) {
                eyeIcon.setVisibility(View.VISIBLE);
                eyeIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap toggles the masking, swaps the icon, then reports the new
                        // state; true means masked.
                        contentHidden = !contentHidden;
                        switchEyeState(contentHidden);
                        if (eyeSwitchListener != null) {
                            eyeSwitchListener.onEyeSwitched(contentHidden);
                        }
                    }
                });
            }
        }
        if ((rightType & 0X100) == 0X100) {
            // The button's click behaviour is CountDownButton's own; here it is only shown and
            // enabled or disabled.
            countDown.setVisibility(VISIBLE);
            setCountDownEnable(countDownEnabled);
        }
    }

    private void applyRightIcon() {
        if (rightIcon != null) {
            // A non-null drawable makes the icon visible at once, before any focus or text
            // callback has run.
            setRightIconRes(rightIconDrawable);
        }
    }



    private void applyEditTextAttributes() {
        if (editText != null) {
            // Each call stores the field again and, now that the EditText exists, applies it.
            setInputType(inputType);
            setHint(hint);
            setHintTextColor(hintColor);
            setText(text);
            hasText = editText.length() > 0;
            setTextColor(textColor);
            setTextSize(textSize);
            setMaxLength(maxLength);
            setMaxLines(maxLines);
            setGravity(gravity);
            // The listeners are added after setText, so the initial text never passes through
            // onTextChanged; hasText is set from it above.
            editText.addTextChangedListener(this);
            editText.setOnFocusChangeListener(this);
        }
    }




    private void applyLeftTextPadding() {
        // Without a reference text there is nothing to pad to.
        if(TextUtils.isEmpty(widthReferenceText) || leftText == null){
            return;
        }

        String baseText = leftText.getText().toString();
        // A label "Name" with the reference "Password" gets space entities until it measures at
        // least as wide as "Password".
        String padded = padTextToWidth(baseText, measureTextWidth(widthReferenceText));
        // The padded string is first set raw, then read back and decoded by Html.fromHtml, so the
        // entities show as spacing rather than as literal text.
        leftText.setText(padded);
        leftText.setText(Html.fromHtml(leftText.getText().toString()));
    }



    private void setKeyListenerOnly(KeyListener keyListener) {
        try {
            // Looks exactly two classes above the EditText's runtime class. The method is found
            // only if it is declared there; otherwise NoSuchMethodException is printed and the key
            // listener stays as it was.
            Class<?> clazz = editText.getClass().getSuperclass().getSuperclass();
            /**
             * 获取输入框父类的父类中的 setKeyListenerOnly 方法
             * */
            Method setKeyListenerOnly = clazz.getDeclaredMethod("setKeyListenerOnly",KeyListener.class);
            if ( setKeyListenerOnly != null) {
                //取消 反射时 对 Java语言控制的访问检查
                setKeyListenerOnly.setAccessible(true);
                setKeyListenerOnly.invoke(editText, keyListener);//利用反射调用 setKeyListenerOnly方法
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * true masks the text and shows the closed-eye icon; false reveals the text and shows the open
     * one. contentHidden is not updated, so the next tap toggles from the tap-tracked state, not
     * from this call.
     */
    public void switchEyeState(boolean hide) {
        setContentHideState(hide);
        setEyeIconSwitch(hide);
    }

    private void setContentHideState(boolean hide) {
        editText.setTransformationMethod(hide ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            // Puts the cursor after the last character once the display mode has changed.
            editText.setSelection(text.length());
        }
    }

    private void setEyeIconSwitch(boolean hidden) {
        eyeIcon.setImageResource(hidden ? R.drawable.ic_eye_closed : R.drawable.ic_eye_open);
    }


    // ///////////////////////////////////监听
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The clear icon shows only with focus, text, editing enabled and the clear flag all
        // present. In any other case a visible right icon is hidden, whatever drawable it shows.
        focused = hasFocus;
        if (hasFocus && hasText && editable && (rightType & 0X1) == 0X1) {
            if(rightIcon.getVisibility() != VISIBLE){
                rightIcon.setVisibility(VISIBLE); // 显示清空按钮
            }
        } else if(rightIcon.getVisibility() == VISIBLE){
            rightIcon.setVisibility(GONE);
        }
        if(focusChangeListener != null){
            focusChangeListener.onFocusChanged(v, hasFocus);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the EditText's current text, not s, and updates hasText even when the icon is left
        // alone.
        hasText = getText().length() > 0;
        if (rightIcon != null && editable && (rightType & 0X1) == 0X1) {
            // Without focus the icon is not touched, so text set from code while unfocused does
            // not show it; the next focus gain sorts it out.
            if (!focused) {
                return;
            }
            if (hasText) {
                rightIcon.setVisibility(VISIBLE);
            } else {
                rightIcon.setVisibility(GONE);
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    //////////////////////////////////////////////////////getset
    public void setCountDownEnable(boolean enable) {
        // Enabling does not stop a running countdown, which disables the button again on its next
        // tick unless keepEnabled is set.
        countDownEnabled = enable;
        if (countDown == null) {
            return;
        }
        countDown.setEnabled(enable);
    }

    public void setEditLine(boolean enable) {
        showEditLine = enable;
        if (editLine != null) {
            // Hidden only by a transparent colour, so the line keeps its space in the layout.
            editLine.setBackgroundColor(enable ? getResources().getColor(R.color.edit_line) : getResources().getColor(android.R.color.transparent));
        }
    }

    public void setEditable(boolean enable){
        editable = enable;
        updateEditState();
    }

    public void setEyeSwitchListener(EyeSwitchListener eyeSwitchListener) {
        this.eyeSwitchListener = eyeSwitchListener;
    }

    @Override
    public void setGravity(int gravity) {
        // Overrides LinearLayout's version without calling it, so the layout's own gravity never
        // changes. The value goes to the EditText, or is only stored while editText is still null.
        this.gravity = gravity;
        if (editText == null) {
            return;
        }
        editText.setGravity(gravity);
    }

    public void setHint(String hint) {
        this.hint = hint;
        if (editText == null) {
            return;
        }
        editText.setHint(hint);
    }

    public CountDownButton getCountDown() {
        return countDown;
    }

    public void setHintTextColor(int hintTextColor) {
        this.hintColor = hintTextColor;
        if (editText == null) {
            return;
        }
        // 0 表示未设置颜色
        if (hintColor != 0) {
            editText.setHintTextColor(hintColor);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
        if (editText == null) {
            return;
        }
        // The EditText installs a key listener of its own here, so calling this after a digits
        // restriction replaces that restriction.
        editText.setInputType(inputType);
    }

    public void setLeftText(String s) {
        leftLabel = s;
        if (leftText == null) {
            return;
        }
        if (TextUtils.isEmpty(s)) {
            leftText.setVisibility(GONE);
        } else {
            leftText.setVisibility(VISIBLE);
            leftText.setText(s);
        }
    }



    public void setLeftTextSize(float leftTextSize) {
        this.leftTextSize = leftTextSize;
        if (leftText != null) {
            leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (editText == null) {
            return;
        }
        if (maxLength > 0) { //不可超过最大值
            // Replaces every filter on the EditText. 11 lets at most 11 characters in, while 0 or
            // less removes all filters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        } else {
            editText.setFilters(new InputFilter[]{});
        }
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        if (editText == null) {
            return;
        }
        // Values below 2, including 0 and negatives, become 1.
        editText.setMaxLines(maxLines <= 1 ? 1 : maxLines);
    }

    public void setMyFocusChangeListener(FocusChangeCallback l) {
        this.focusChangeListener = l;
    }

    /**
     * Replaces the clear-text action set during initialization, if there was one.
     */
    public void setOnRightClickListener(OnClickListener l) {
        if (rightIcon != null) {
            rightIcon.setOnClickListener(l);
        }
    }

    public LinearLayout getSpaceView() {
        return spaceLayout;
    }

    public void setRightIconRes(Drawable drawable) {
        rightIconDrawable = drawable;
        if (rightIcon == null) {
            return;
        }
        if (rightIconDrawable == null) {
            rightIcon.setVisibility(GONE);
        } else {
            rightIcon.setImageDrawable(rightIconDrawable);
            rightIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Changes visibility only. The eye has a click action only if the password flag was set at
     * initialization.
     */
    public void setRightSwitchVisible(boolean visible) {
        if (eyeIcon != null) {
            eyeIcon.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setRightText(String s) {
        rightLabel = s;
        if (rightText == null) {
            return;
        }
        if (TextUtils.isEmpty(s)) {
            rightText.setVisibility(GONE);
        } else {
            rightText.setVisibility(VISIBLE);
            rightText.setText(s);
        }
    }

    public String getRightText(){
        return rightLabel;
    }

    public ImageView getRightIcon(){
        return rightIcon;
    }

    public int getRightType() {
        return rightType;
    }

    public void setRightType(int rightType) {
        // Only stored. The listeners and the countdown were wired from the flags at
        // initialization, so a new value only affects the clear-icon checks in the focus and text
        // callbacks.
        this.rightType = rightType;
    }

    public void setText(String text) {
        this.text = text;
        if (editText == null) {
            return;
        }
        // While the field is focused, the watcher shows or hides the clear icon to match the new
        // text.
        editText.setText(text);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (editText == null) {
            return;
        }
        editText.setTextColor(textColor);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        if (editText == null) {
            return;
        }
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public CharSequence getText() {
        // Returns the live text, so later edits show through it. It needs the child views to have
        // been found.
        return editText.getText();
    }

    @Override
    public int getGravity() {
        // Returns the value last stored by setGravity or read from the attributes, not
        // LinearLayout's gravity.
        return gravity;
    }

    public float getLeftTextSize() {
        return leftTextSize;
    }

    private EyeSwitchListener eyeSwitchListener;

    public FocusChangeCallback focusChangeListener;

    public interface EyeSwitchListener {
        /**
         * hidden is true when the text is masked.
         */
        public void onEyeSwitched(boolean hidden);
    }

    //获取焦点和失去焦点的回调
    public interface FocusChangeCallback {
        void onFocusChanged(View view, boolean hasFocus);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Any id missing from the layout leaves its field null. Many appliers check for that
        // before initViews pushes the stored attributes into the children.
        editText = findViewById(R.id.mask_edit_text);
        rightIcon = findViewById(R.id.mask_edit_right);
        eyeIcon = findViewById(R.id.mask_edit_eye);
        countDown = findViewById(R.id.mask_edit_countdown);
        leftText = findViewById(R.id.mask_edit_left);
        rightText = findViewById(R.id.mask_edit_right_txt);
        editLine = findViewById(R.id.mask_edit_line);
        rightLayout = findViewById(R.id.mask_edit_layout);
        paddedLayout = findViewById(R.id.mask_edit_layout2);
        spaceLayout = findViewById(R.id.mask_edit_space);
        initViews();
    }
}
