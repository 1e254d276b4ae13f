package com.welsaro.player;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore (the "media" authority): each inserted item is a file at its
 * RELATIVE_PATH and DISPLAY_NAME in external storage, opened for writing, updated (IS_PENDING …)
 * and deleted by its uri.
 */
public class MediaStoreStub extends ContentProvider {
  final Map<Long, ContentValues> items = new HashMap<>();
  private long next;

  @Override public boolean onCreate() { return true; }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues item = new ContentValues(values);
    File f = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaColumns.RELATIVE_PATH));
    item.put(MediaColumns.DATA, new File(f, values.getAsString(MediaColumns.DISPLAY_NAME)).getPath());
    long id = ++next;
    items.put(id, item);
    return ContentUris.withAppendedId(uri, id);
  }

  File file(Uri uri) {
    ContentValues item = items.get(ContentUris.parseId(uri));
    return item == null ? null : new File(item.getAsString(MediaColumns.DATA));
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = file(uri);
    if (f == null) throw new FileNotFoundException(uri.toString());
    f.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * Values such as IS_PENDING are only stored, with none of MediaStore's effects; where and args
   * are ignored.
   */
  @Override
  public int update(Uri uri, ContentValues values, String where, String[] args) {
    ContentValues item = items.get(ContentUris.parseId(uri));
    if (item != null) item.putAll(values);
    return item == null ? 0 : 1;
  }

  @Override
  public int delete(Uri uri, String where, String[] args) {
    File f = file(uri);
    if (f == null) return 0;
    f.delete();
    items.remove(ContentUris.parseId(uri));
    return 1;
  }

  /**
   * query and getType give null, unlike MediaStore, which returns a cursor and a mime type.
   */
  @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

  @Override public String getType(Uri uri) { return null; }
}
