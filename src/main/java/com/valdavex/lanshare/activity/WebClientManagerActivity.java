/*
 * Shows the web clients stored in the token table that are not marked deleted, as a vertical list
 * with an empty-state view in its place when there are none. onCreate loads the rows once through
 * loadRecords and hands that same list object to TokenAdapter, so code that changes the list in
 * place and then calls refreshViews sees the change on screen. The add button opens an address
 * dialog whose callback gets this activity, and each row's delete button gets a listener holding
 * the adapter and that row's record.
 */
package com.valdavex.lanshare.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.valdavex.lanshare.R;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseActivity;
import app.datacenter.DialogClickListener;
import app.datacenter.ScreenCallback;
import app.datacenter.ViewInflater;
import app.db.TokenDbHelper;
import app.dialog.AddressDialog;
import app.entity.TokenRecord;

/** Lists the web clients (browser tokens) allowed to use the web server. */
public class WebClientManagerActivity extends BaseActivity implements View.OnClickListener {
    public TextView titleView;
    public ImageView backImage;
    public LinearLayout emptyLayout;
    public TextView emptyText;
    public MaterialButton addButton;
    public RecyclerView recyclerView;
    public TokenAdapter adapter;
    public List<TokenRecord> records;
    /**
     * Opened in onCreate before loadRecords, which needs it for the readable database.
     */
    public TokenDbHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_manager);

        dbHelper = new TokenDbHelper(this);
        recyclerView = findView(R.id.web_manager_recy);
        backImage = findView(R.id.web_manager_exit_img);
        addButton = findView(R.id.web_manager_add_button);
        titleView = findView(R.id.web_manager_title);
        emptyLayout = findView(R.id.web_manager_empty_layout);
        emptyText = findView(R.id.web_manager_empty_text);

        // The list must exist before the adapter is built and before updateEmptyView reads it.
        records = loadRecords();
        adapter = new TokenAdapter(records);
        backImage.setOnClickListener(this);
        addButton.setOnClickListener(this);
        titleView.setText(R.string.web_clients_title);
        emptyText.setText(R.string.no_web_clients);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Chooses between the empty layout and the list for the rows just loaded.
        updateEmptyView();
    }

    /** Tokens not marked deleted, as stored by TokenDbHelper. */
    public List<TokenRecord> loadRecords() {
        List<TokenRecord> list = new ArrayList<>();
        // isdel is bound as the string "0", so only rows stored with 0 in that column come back;
        // the columns are then read by position in the order of this select.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select id, ip, name, pass from token where isdel = ?", new String[]{"0"});
        while (cursor.moveToNext()) {
            TokenRecord record = new TokenRecord();
            record.id = cursor.getString(0);
            // The row id also serves as the token, so both fields hold the same string.
            record.token = record.id;
            record.ip = cursor.getString(1);
            record.name = cursor.getString(2);
            record.pass = cursor.getInt(3);
            list.add(record);
        }
        // Closed once the rows are copied; an empty table gives an empty list and so shows the
        // empty view.
        cursor.close();
        return list;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.web_manager_exit_img) {
            finish();
        } else if (v.getId() == R.id.web_manager_add_button) {
            // The typed IPv4 address is checked and stored by ScreenCallback kind 5.
            AddressDialog dialog = new AddressDialog(this);
            dialog.listener = new ScreenCallback(this);
            dialog.show();
        }
    }

    /** Redraws the list and the empty view after records changed. */
    public void refreshViews() {
        // notifyDataSetChanged rebinds every visible row, as no position of the change is passed
        // in.
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Exactly one of the two views is visible: the empty layout when records has no entries, the
     * list otherwise.
     */
    public final void updateEmptyView() {
        if (records.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public class TokenAdapter extends RecyclerView.Adapter<TokenAdapter.TokenViewHolder> {
        /**
         * The enclosing activity, captured when the adapter is created.
         */
        public final WebClientManagerActivity activity = WebClientManagerActivity.this;
        public List<TokenRecord> tokens;

        public TokenAdapter(List<TokenRecord> tokens) {
            this.tokens = tokens;
        }

        @NonNull
        @Override
        public TokenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ViewInflater.inflateFrom(parent, R.layout.web_client_item, parent, false);
            return new TokenViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TokenViewHolder holder, int position) {
            // Holders are recycled, so the texts, the name visibility and the delete listener are
            // set again on each bind rather than left from an earlier record.
            TokenRecord record = tokens.get(position);
            holder.addressView.setText(record.ip);
            holder.nameView.setText(record.name);
            // A null or empty name collapses the name line, so such a row shows only its IP.
            holder.nameView.setVisibility(record.name == null || record.name.isEmpty() ? View.GONE : View.VISIBLE);
            holder.deleteButton.setOnClickListener(new DialogClickListener(this, record));
        }

        @Override
        public int getItemCount() {
            return tokens.size();
        }

        public class TokenViewHolder extends RecyclerView.ViewHolder {
            public TextView addressView;
            public MaterialButton deleteButton;
            public TextView nameView;
            public LinearLayout layoutName;

            public TokenViewHolder(View itemView) {
                super(itemView);
                addressView = itemView.findViewById(R.id.textView);
                deleteButton = itemView.findViewById(R.id.buttonDelete);
                nameView = itemView.findViewById(R.id.tv_name);
                layoutName = itemView.findViewById(R.id.layout_name);
            }
        }
    }
}
