/*
 * Builds a configurable dialog that shows either a message with confirm and cancel buttons, a
 * plain list, a single-choice list, a multi-choice list, or a caller-supplied view. Callers fill
 * the public fields (mode, texts, items, selection state, listeners) before the dialog is first
 * shown, because onCreate reads them once to pick a layout branch and wire listeners. The nested
 * adapters all bind rows from the same items array. Rows of the plain list report through
 * ClickAction to itemListener, while the buttons of the list modes are wired to ButtonAction and
 * DialogClickListener. onClick here serves only the two buttons of the message mode.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;

import app.base.BaseDialog;
import app.datacenter.DialogClickListener;
import app.datacenter.ViewInflater;
import app.io.LogUtil;

public class InfoDialog extends BaseDialog implements View.OnClickListener {

    public interface ResultListener {
        void onResult(boolean confirmed);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface SelectionListener {
        void onSelect(int position);
        void onConfirm();
    }

    public interface DismissListener {
    }

    /**
     * Read only in onCreate, so changing it after the dialog is shown does not change the layout.
     * Values outside 0–4 match no case, and only the shared setup runs.
     */
    public int mode = 0; // 0=text, 1=list, 2=radio, 3=checkbox, 4=custom
    public String message;
    public String tips;
    public String confirmText;
    public String cancelText;
    public String[] items;
    /**
     * The default of -1 matches no row, so every radio button starts unchecked in mode 2.
     */
    public int selectedIndex = -1;
    /**
     * Handed to CheckListAdapter, which indexes it by row, so in mode 3 it must be at least as
     * long as items.
     */
    public boolean[] checked;
    public View customView;
    public ResultListener resultListener;
    public ItemClickListener itemListener;
    public SelectionListener selectionListener;
    public DismissListener dismissListener;

    public LinearLayout leftButtonLayout, rightButtonLayout;
    public TextView leftText, rightText, messageText, tipsText;
    public RecyclerView listView;
    public LinearLayout buttonArea;

    public InfoDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    public InfoDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_dialog_enhanced);

        Window window = getWindow();
        if (window!= null) {
            // Width is 85% of the screen width, truncated to an int. For example, a
            // 1080-pixel-wide display gives 918 pixels. Height wraps the content.
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        leftButtonLayout = findViewById(R.id.info_layout_left);
        rightButtonLayout = findViewById(R.id.info_layout_right);
        leftText = findViewById(R.id.info_text_left);
        rightText = findViewById(R.id.info_text_right);
        messageText = findViewById(R.id.info_text);
        tipsText = findViewById(R.id.info_tips);
        listView = findViewById(R.id.info_list);
        buttonArea = findViewById(R.id.info_button_area);

        // When tips is empty, tipsText keeps whatever the layout gives it.
        if (!LogUtil.isEmpty(tips)) {
            tipsText.setText(tips);
        }

        // Empty button texts fall back to string resources before any mode branch uses them.
        if (LogUtil.isEmpty(confirmText)) {
            confirmText = getContext().getString(R.string.confirm);
        }

        if (LogUtil.isEmpty(cancelText)) {
            cancelText = getContext().getString(R.string.cancel);
        }

        switch (mode) {
            case 0: // 纯文字确认框
                if (!LogUtil.isEmpty(message)) {
                    messageText.setText(message);
                    messageText.setVisibility(View.VISIBLE);
                }
                buttonArea.setVisibility(View.VISIBLE);
                rightText.setText(confirmText);
                
                if (LogUtil.isEmpty(cancelText)) {
                    // 单按钮情况：隐藏左侧按钮，右侧按钮占满宽度
                    leftButtonLayout.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    rightButtonLayout.setLayoutParams(params);
                } else {
                    // 双按钮情况：显示左侧按钮
                    leftText.setText(cancelText);
                    // In this mode both buttons go to onClick, which tells them apart by view id.
                    leftButtonLayout.setOnClickListener(this);
                }
                
                rightButtonLayout.setOnClickListener(this);
                // Confirm button takes the initial focus.
                rightButtonLayout.requestFocus();
                break;

            case 1: // 普通列表
                messageText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setLayoutManager(new LinearLayoutManager(getContext()));
                
                // Plain list mode has no button area, so choosing a row is the way to close the
                // dialog, through ClickAction.
                TextListAdapter textAdapter = new TextListAdapter(items, 1, -1, null);
                listView.setAdapter(textAdapter);
                buttonArea.setVisibility(View.GONE);
                break;

            case 2: // 单选列表
                messageText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setLayoutManager(new LinearLayoutManager(getContext()));
                
                // The adapter keeps its own selectedIndex, initialised from the dialog's field.
                RadioListAdapter radioAdapter = new RadioListAdapter(items, selectedIndex);
                listView.setAdapter(radioAdapter);
                
                buttonArea.setVisibility(View.VISIBLE);
                rightText.setText(confirmText);
                leftText.setText(cancelText);
                
                leftButtonLayout.setOnClickListener(new ButtonAction(this, 0));
                // The confirm button's handler is given the radio adapter itself rather than an
                // index.
                rightButtonLayout.setOnClickListener(new DialogClickListener(this, radioAdapter));
                break;

            case 3: // 多选列表
                messageText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setLayoutManager(new LinearLayoutManager(getContext()));
                
                // The adapter holds the same checked array object as the dialog, not a copy.
                CheckListAdapter checkAdapter = new CheckListAdapter(items, checked);
                listView.setAdapter(checkAdapter);
                
                buttonArea.setVisibility(View.VISIBLE);
                rightText.setText(confirmText);
                leftText.setText(cancelText);
                
                leftButtonLayout.setOnClickListener(new ButtonAction(this, 1));
                rightButtonLayout.setOnClickListener(new DialogClickListener(this, checkAdapter));
                break;

            case 4: // 自定义视图
                messageText.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                
                // Without customView, this mode shows no message, no list and no buttons.
                if (customView != null) {
                    // The cast requires messageText's parent to be a LinearLayout. Inserting at
                    // the list's index places the custom view where the hidden list sits. For
                    // example, with the list at child 2, the custom view becomes child 2 and the
                    // list moves to child 3.
                    LinearLayout mainLayout = (LinearLayout) messageText.getParent();
                    int index = mainLayout.indexOfChild(listView);
                    mainLayout.addView(customView, index);
                }
                buttonArea.setVisibility(View.GONE);
                break;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Ids other than the two buttons return early, so neither the listener nor dismiss runs.
        switch (v.getId()) {
            case R.id.info_layout_left:
                if (resultListener != null) {
                    resultListener.onResult(false);
                }
                break;
            case R.id.info_layout_right:
                // The right button reports true and the left reports false. In both cases the
                // dialog is dismissed after the listener returns.
                if (resultListener != null) {
                    resultListener.onResult(true);
                }
                break;
            default:
                return;
        }
        dismiss();
    }

    // Simple text list adapter
    public class TextListAdapter extends RecyclerView.Adapter<ItemHolder> {
        public final String[] items;

        public TextListAdapter(String[] items, int mode, int pressedIndex, boolean[] multiSelectValue) {
            this.items = items;
        }

        // Dialog that owns this adapter
        InfoDialog getDialog() {
            // Because this is a non-static inner class, the adapter can reach the enclosing
            // dialog. ClickAction uses this to find itemListener and call dismiss.
            return InfoDialog.this;
        }

        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(ViewInflater.inflateFrom(parent, R.layout.info_dialog_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // Every bind creates a new ClickAction carrying this row's position.
            holder.titleText.setText(items[position]);
            // Add click listener
            holder.itemView.setOnClickListener(new ClickAction(this, position));
        }

        @Override
        public int getItemCount() {
            // A null items array gives an empty list instead of an exception.
            return items != null ? items.length : 0;
        }
    }

    // Radio button list adapter
    public class RadioListAdapter extends RecyclerView.Adapter<ItemHolder> {
        public final String[] items;
        public int selectedIndex;

        public RadioListAdapter(String[] items, int selectedIndex) {
            this.items = items;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(ViewInflater.inflateFrom(parent, R.layout.info_dialog_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            holder.titleText.setText(items[position]);
            // Only this adapter makes the radio button visible. Since a row is checked only when
            // position equals selectedIndex, at most one row is checked.
            holder.radioButton.setVisibility(View.VISIBLE);
            
            // Set radio button state
            holder.radioButton.setChecked(position == selectedIndex);
            
            // Add click listener
            holder.itemView.setOnClickListener(new DialogClickListener(this, holder));
        }

        @Override
        public int getItemCount() {
            return items != null ? items.length : 0;
        }
    }

    // Checkbox list adapter
    public class CheckListAdapter extends RecyclerView.Adapter<ItemHolder> {
        public final String[] items;
        public final boolean[] checked;

        public CheckListAdapter(String[] items, boolean[] checked) {
            this.items = items;
            this.checked = checked;
        }

        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(ViewInflater.inflateFrom(parent, R.layout.info_dialog_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            holder.titleText.setText(items[position]);
            // The check state is read from the shared checked array on each bind, so a rebind
            // shows any change made to that array.
            holder.checkBox.setVisibility(View.VISIBLE);
            
            // Set checkbox state
            holder.checkBox.setChecked(checked[position]);
            
            // Add click listener
            holder.itemView.setOnClickListener(new app.ui.gallery.ItemClickListener(this, position, holder));
        }

        @Override
        public int getItemCount() {
            return items != null ? items.length : 0;
        }
    }

    /**
     * ViewHolder for list items
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public RadioButton radioButton;
        public CheckBox checkBox;
        
        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            // All three controls are looked up for every row, whichever adapter uses the holder.
            titleText = itemView.findViewById(R.id.list_item_text);
            radioButton = itemView.findViewById(R.id.list_item_radio);
            checkBox = itemView.findViewById(R.id.list_item_check);
        }
    }
}
