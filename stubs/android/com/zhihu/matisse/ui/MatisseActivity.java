/*
 * Stand-in for the picker library com.zhihu.matisse, which no registry here serves (see Matisse):
 * the picker screen. It lists the device's pictures of the chosen types in a grid, each thumbnail
 * loaded through the given ImageEngine; a tap picks or unpicks, up to maxSelectable and past the
 * filters, with the pick order shown when countable; the button returns the picks in order.
 */
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.Item;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the picker from Matisse.spec, which forResult sets just before launching, so the spec
 * must be in place before onCreate runs. loadItems reads the device's images once and keeps those
 * of the chosen types. Each grid cell is rebuilt through cell. toggle changes the picked list and
 * then redraws every cell, so the order numbers stay current after an unpick.
 */
public class MatisseActivity extends Activity {
    private final List<Item> items = new ArrayList<>();
    private final List<Item> picked = new ArrayList<>();
    private Matisse spec;
    private BaseAdapter adapter;
    private int thumbnailSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spec = Matisse.spec;
        setRequestedOrientation(spec.orientation);
        loadItems();

        int width = getResources().getDisplayMetrics().widthPixels;
        int columns = Math.max(1, width / Math.max(1, spec.gridExpectedSize));
        thumbnailSize = (int) (width / columns * spec.thumbnailScale);
        GridView grid = new GridView(this);
        grid.setNumColumns(columns);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return cell(items.get(position));
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(items.get(position)));

        Button apply = new Button(this);
        apply.setText("적용");
        apply.setOnClickListener(v -> apply());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(apply);
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }

    private void loadItems() {
        List<String> types = new ArrayList<>();
        for (MimeType type : spec.mimeTypes) {
            types.add(type.toString());
        }
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The query runs synchronously in onCreate and fills one grid with every image. Matisse
        // instead loads its media through loaders and lets the user choose an album.
        try (Cursor cursor = getContentResolver().query(base, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                Item item = new Item(ContentUris.withAppendedId(base, cursor.getLong(0)), cursor.getString(1),
                        cursor.getLong(2), cursor.getInt(3), cursor.getInt(4));
                if (types.contains(item.mimeType)) {
                    items.add(item);
                }
            }
        }
    }

    private View cell(Item item) {
        FrameLayout cell = new FrameLayout(this);
        ImageView image = new ImageView(this);
        cell.addView(image, new FrameLayout.LayoutParams(thumbnailSize, thumbnailSize));
        ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
        if (item.isGif()) {
            spec.imageEngine.loadGifThumbnail(this, thumbnailSize, placeholder, image, item.uri);
        } else {
            spec.imageEngine.loadThumbnail(this, thumbnailSize, placeholder, image, item.uri);
        }
        int order = picked.indexOf(item);
        if (order >= 0) {
            TextView mark = new TextView(this);
            mark.setText(spec.countable ? String.valueOf(order + 1) : "✓");
            mark.setTextColor(Color.WHITE);
            mark.setBackgroundColor(0xFF1E88E5);
            mark.setGravity(Gravity.CENTER);
            cell.addView(mark, new FrameLayout.LayoutParams(thumbnailSize / 4, thumbnailSize / 4, Gravity.END));
        }
        return cell;
    }

    private void toggle(Item item) {
        if (!picked.remove(item)) {
            if (picked.size() >= spec.maxSelectable) {
                Toast.makeText(this, "최대 " + spec.maxSelectable + "개까지 선택할 수 있습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            for (Filter filter : spec.filters) {
                String reason = filter.filter(this, item);
                if (reason != null) {
                    Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            picked.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void apply() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Item item : picked) {
            uris.add(item.uri);
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris));
        finish();
    }
}
