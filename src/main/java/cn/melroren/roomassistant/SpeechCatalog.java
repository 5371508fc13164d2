/*
 * Builds a lookup from normalized phrase text, including each clip's aliases, to its clip file
 * name in the prompt manifest, then resolves incoming text against it. The constructor rejects a
 * wrong version or voice, unsafe file names, empty or conflicting phrases, and a manifest without
 * the stage_unknown clip.
 */
package cn.melroren.roomassistant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Maps normalized phrases to bundled voice clip files. */
final class SpeechCatalog {
  private final Map<String,String> files=new HashMap<>();
  private String unknownStage;
  SpeechCatalog(String json)throws Exception{
    JSONObject generated=new JSONObject(json); if(generated.optInt("version")!=2||!"Vivian".equals(generated.optString("voice")))throw new IOException("Unsupported voice pack");
    JSONObject clips=generated.getJSONObject("clips");Iterator<String>ids=clips.keys();
    // File names are limited to lowercase letters, digits and underscores plus .wav, so a resolved
    // name stays inside voice-prompts.
    while(ids.hasNext()){String id=ids.next();JSONObject clip=clips.getJSONObject(id);String f=clip.getString("file");if(!f.matches("[a-z0-9_]+\\.wav"))throw new IOException("Invalid voice asset");add(clip.getString("text"),f);JSONArray aliases=clip.optJSONArray("aliases");if(aliases!=null)for(int i=0;i<aliases.length();i++)add(aliases.getString(i),f);if(id.equals("stage_unknown"))unknownStage=f;}
    if(unknownStage==null)throw new IOException("Missing generic stage prompt");
  }
  /**
   * A phrase may map twice only to the same file.
   */
  private void add(String text,String file)throws IOException{String key=normalize(text);String old=files.put(key,file);if(key.isEmpty()||(old!=null&&!old.equals(file)))throw new IOException("Ambiguous voice phrase");}
  /**
   * Drops bracketed text in either bracket style, then whitespace and common punctuation, so
   * "Hello, world (x)!" becomes "Helloworld".
   */
  private static String normalize(String s){return s.replaceAll("[（(][^）)]*[）)]","").replaceAll("[\\s，。！？、,.!?：:]","");}
  /**
   * Text over 100 characters is refused; an unmapped key that has a fixed stage prefix with more
   * after it falls back to the generic stage clip.
   */
  String resolve(String text){if(text==null||text.length()>100)return null;String key=normalize(text);String f=files.get(key);if(f!=null)return f;if(key.startsWith("现在进行")&&key.length()>4)return unknownStage;return null;}
}
