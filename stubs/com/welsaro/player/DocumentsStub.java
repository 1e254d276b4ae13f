/*
 * mimeType is ignored: always a plain file, where a real provider makes a folder for the directory
 * type.
 */
package com.welsaro.player;

import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for a documents provider on the device: the folder that the user picks ("Picked" in
 * external storage, TREE), whose documents are files in it, created, opened and deleted by id.
 */
public class DocumentsStub extends DocumentsProvider {
  static final String AUTHORITY = "stub.documents";
  static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Picked");

  static File file(String id) { return new File(Environment.getExternalStorageDirectory(), id); }

  @Override public boolean onCreate() { return true; }

  @Override
  public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
    try {
      file(parent).mkdirs();
      file(parent + "/" + name).createNewFile();
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    return parent + "/" + name;
  }

  @Override
  public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public void deleteDocument(String id) { file(id).delete(); }

  @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }

  /**
   * Queries give null; a real provider returns a cursor.
   */
  @Override public Cursor queryRoots(String[] projection) { return null; }

  @Override public Cursor queryDocument(String id, String[] projection) { return null; }

  @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) { return null; }
}
