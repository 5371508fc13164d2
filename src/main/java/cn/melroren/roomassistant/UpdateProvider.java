/*
 * Serves downloaded update packages from the app's files/updates directory as read-only content.
 * Every access goes through file(), which accepts only this provider's authority and a numeric
 * .apk name. query reports a fixed display name and the file size, and all write operations throw.
 */
package cn.melroren.roomassistant;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateProvider extends ContentProvider{
 @Override public boolean onCreate(){return true;}
 /**
  * The path must be one numeric name of up to nine digits without a leading zero plus .apk, with
  * no query, so /42.apk maps to files/updates/42.apk and no other directory is reachable.
  */
 private File file(Uri u)throws FileNotFoundException{if(!"cn.melroren.roomassistant.updates".equals(u.getAuthority())||!u.getPath().matches("/[1-9][0-9]{0,8}\\.apk")||u.getQuery()!=null)throw new FileNotFoundException();File f=new File(new File(getContext().getFilesDir(),"updates"),u.getLastPathSegment());if(!f.isFile())throw new FileNotFoundException();return f;}
 /**
  * Any mode other than r is refused.
  */
 @Override public ParcelFileDescriptor openFile(Uri u,String m)throws FileNotFoundException{if(!"r".equals(m))throw new FileNotFoundException("Read only");return ParcelFileDescriptor.open(file(u),ParcelFileDescriptor.MODE_READ_ONLY);}
 @Override public String getType(Uri u){return "application/vnd.android.package-archive";}
 /**
  * A missing or rejected file yields a null cursor instead of an exception.
  */
 @Override public Cursor query(Uri u,String[]p,String s,String[]a,String o){try{File f=file(u);MatrixCursor c=new MatrixCursor(new String[]{"_display_name","_size"});c.addRow(new Object[]{"示例房间助手更新.apk",f.length()});return c;}catch(Exception e){return null;}}
 @Override public Uri insert(Uri u,ContentValues v){throw new UnsupportedOperationException();}
 @Override public int delete(Uri u,String s,String[]a){throw new UnsupportedOperationException();}
 @Override public int update(Uri u,ContentValues v,String s,String[]a){throw new UnsupportedOperationException();}
}
