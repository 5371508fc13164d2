/*
 * Serializes playback of bundled voice clips through one MediaPlayer driven by a main-thread
 * Handler. say, prompt and narrate turn text or clip ids into Request objects on a FIFO queue.
 * next() starts the head request, and completion or cancellation releases the player and calls
 * next() again, so at most one clip plays at a time. The static busy, blocksRecognition and
 * narrationActive flags mirror the current request for other components and are pushed to attached
 * listeners whenever they change. While conversation mode is on, only prompt requests are started
 * and narration is refused.
 */
package cn.melroren.roomassistant;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Plays bundled voice clips one at a time; prompts can interrupt narration. */
final class SerenaSpeech {
  /**
   * Receives busy-state changes and per-owner failures; leadMs lets a listener delay each clip's
   * start, capped at 250 ms in next().
   */
  interface Listener {
    void active(boolean active);
    void failed();
    default int leadMs() { return 0; }
  }
  private final Context context;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Keyed by identity, so owners with custom equals never collide; the same object is the owner
   * matched by cancel and cancelPrompt.
   */
  private final Map<Object, Listener> listeners=new IdentityHashMap<>();
  private final ArrayDeque<Request> queue=new ArrayDeque<>();
  private MediaPlayer player;
  private Request current;
  private boolean conversation;
  private Runnable watchdog;
  private JSONObject narrationCatalog;
  private float narrationVolume=.35f;
  private float promptVolume=.55f;
  /**
   * Static so other components can poll playback state without the instance; written only in
   * active().
   */
  private static volatile boolean busy, blocksRecognition, narrationActive;
  static boolean narrationActive(){return narrationActive;}
  static boolean busy(){return busy;}
  static boolean blocksRecognition(){return blocksRecognition;}
  /**
   * True while a prompt plays, because active() sets blocksRecognition only for non-prompt
   * requests.
   */
  static boolean listeningPrompt(){return busy && !blocksRecognition;}
  private static SerenaSpeech instance;
  /**
   * Lazily creates the singleton from the application context, so an activity passed in is not
   * retained.
   */
  static SerenaSpeech get(Context c){if(instance==null)instance=new SerenaSpeech(c.getApplicationContext());return instance;}
  private SpeechCatalog catalog;
  private static final String FIVE_MINUTE_PROMPT="voice-prompts/five.wav";
  private Runnable deferredStart;
  private SerenaSpeech(Context c) {
    context=c;
    // Restores the saved prompt volume; narration volume is not read from preferences and starts
    // at .35.
    promptVolume=c.getSharedPreferences("room",Context.MODE_PRIVATE).getFloat("promptVolume",.55f);
  }
  /**
   * Clamps to 0–1 and applies at once only while a non-narration clip plays.
   */
  void promptVolume(float v){promptVolume=Math.max(0,Math.min(1,v));if(player!=null&&current!=null&&!current.narration)player.setVolume(promptVolume,promptVolume);}

  void attach(Object o, Listener l) {
    listeners.put(o, l);
    // Reports the current busy flag immediately so a new listener starts in sync.
    l.active(busy);
  }
  void detach(Object o) {
    listeners.remove(o);
    // Also drops every queued or playing request this owner made.
    cancel(o);
  }
  /**
   * Turning conversation on drops narration; next() then resumes, taking only prompts while
   * conversation is on.
   */
  void conversation(boolean value) { conversation = value; if(value)cancelNarration(); next(); }

  /**
   * Narration volume is scaled by the request's gain, e.g. massage style gain .5 at volume .35
   * plays at .175.
   */
  void narrationVolume(float v){narrationVolume=Math.max(0,Math.min(1,v));if(player!=null&&current!=null&&current.narration)player.setVolume(current.gain*narrationVolume,current.gain*narrationVolume);}
  /**
   * Stopping playing narration calls next(), so a prompt that enqueue pushed to the head starts at
   * once.
   */
  void cancelNarration(){for(Iterator<Request>it=queue.iterator();it.hasNext();)if(it.next().narration)it.remove();if(current!=null&&current.narration){release();current=null;active(false);next();}}
  boolean narrate(Object o,String id,String style,long deadlineMs,long notBeforeMs){
    // Refuses during conversation, while anything other than the five-minute prompt plays, while
    // any request is queued, or when muted, so narration never waits behind other clips.
    if(conversation||(busy&&!FIVE_MINUTE_PROMPT.equals(current!=null?current.file:null))||!queue.isEmpty()||narrationVolume<=0)return false;
    try{
      // Ids must be 20 lowercase hex characters; an invalid request is also reported to the owner
      // as a failure.
      if(id==null||!id.matches("[a-f0-9]{20}")||deadlineMs<1)throw new IOException("Invalid narration request");
      deadlineMs=Math.min(60000,deadlineMs);
      // Reads the manifest in 8 KiB chunks, aborting past 256 KiB; it is cached only after version
      // and voice check out, so a rejected manifest is read again on the next call.
      if(narrationCatalog==null){try(InputStream in=context.getAssets().open("voice-narration/manifest.json");ByteArrayOutputStream b=new ByteArrayOutputStream()){byte[]buf=new byte[8192];for(int n;(n=in.read(buf))!=-1;){b.write(buf,0,n);if(b.size()>262144)throw new IOException("Narration manifest too large");}JSONObject doc=new JSONObject(b.toString("UTF-8"));if(doc.optInt("version")!=1||!"Vivian".equals(doc.optString("voice")))throw new IOException("Unsupported narration");narrationCatalog=doc.getJSONObject("clips");}}
      // Duration is rounded up to whole milliseconds, e.g. 2.3041 s gives 2305 ms; the requested
      // lead is clamped to 0–500 ms.
      JSONObject item=narrationCatalog.getJSONObject(id);long dur=(long)Math.ceil(item.getDouble("seconds")*1000);String file=item.getString("file");long lead=Math.max(0,Math.min(500,notBeforeMs));
      // With lead 500 and duration 2305 the deadline must be at least 2805 ms; the file must be
      // the id plus .mp3 or .wav, so the manifest cannot point elsewhere in the assets.
      if(dur<1||dur>60000||lead+dur>deadlineMs||!(file.equals(id+".mp3")||file.equals(id+".wav")))return false;
      float gain="massage".equals(style)?.5f:1f;long now=SystemClock.elapsedRealtime();
      // Deadline and earliest start are absolute times on the elapsedRealtime clock that next()
      // and the start callback compare against.
      queue.add(new Request(o,"voice-narration/"+file,false,true,gain,now+deadlineMs,dur,now+lead));next();return true;
    }catch(Exception e){failure(o,"narration_catalog:"+e.getClass().getSimpleName());return false;}
  }
  boolean say(Object o, String text) { return enqueue(o, text, false); }
  /** Queues a response without interrupting another prompt; duplicates are ignored. */
  boolean prompt(Object o, String text) { return enqueue(o, text, true); }
  private boolean enqueue(Object o, String text, boolean prompt) {
    try {
      if (catalog == null) {
        // The prompt manifest is parsed once, capped at 128 KiB, and cached in catalog.
        try (InputStream in = context.getAssets().open("voice-prompts/manifest.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
            if (bytes.size() > 128 * 1024) throw new IOException("Voice manifest too large");
          }
          catalog = new SpeechCatalog(bytes.toString("UTF-8"));
        }
      }
      String file = catalog.resolve(text);
      if (file == null) throw new IOException("Unknown voice phrase");
      // A phrase already playing or queued counts as accepted, so repeats never stack.
      if (current != null && current.file.equals("voice-prompts/" + file)) return true;
      for (Request r : queue) if (r.file.equals("voice-prompts/" + file)) return true;
      if (queue.size() >= 8) throw new IOException("Voice queue full");
      // Queuing the end clip drops any pending five-minute prompt so it cannot play afterwards.
      if("end.wav".equals(file))for(Iterator<Request>it=queue.iterator();it.hasNext();)if(FIVE_MINUTE_PROMPT.equals(it.next().file))it.remove();
      Request request = new Request(o, file, prompt);
      // A prompt interrupts narration: it goes to the head before cancelNarration stops the clip
      // and calls next(); the five-minute clip instead queues behind the narration.
      if (current != null && current.narration && !"five.wav".equals(file)) {
        queue.addFirst(request);
        cancelNarration();
      } else {
        queue.add(request);
        next();
      }
      return true;
    } catch (Exception e) {
      failure(o);
      return false;
    }
  }
  /**
   * Stops this owner's playing clip without a failure callback.
   */
  void cancel(Object o) {
    for (Iterator<Request> it = queue.iterator(); it.hasNext();)
      if (it.next().owner == o) it.remove();
    if (current != null && current.owner == o) {
      release();
      current = null;
    }
    next();
  }

  /** Removes only this owner's prompt requests, stopping the current one if it is such a prompt. */
  void cancelPrompt(Object o) {
    for (Iterator<Request> it = queue.iterator(); it.hasNext();) {
      Request r = it.next();
      if (r.owner == o && r.prompt) it.remove();
    }
    if (current != null && current.owner == o && current.prompt) {
      release();
      current = null;
    }
    next();
  }
  /**
   * Derives the three static flags from the current request and notifies listeners only if one
   * changed; listeners receive just the busy value.
   */
  private void active(boolean on) {
    boolean critical=on&&current!=null&&!current.prompt, narration=on&&current!=null&&current.narration;
    if(busy==on&&blocksRecognition==critical&&narrationActive==narration)return;
    busy=on;
    blocksRecognition=critical;
    narrationActive=narration;
    // Iterates a copy so a listener may attach or detach during the callback.
    for (Listener l : new ArrayList<>(listeners.values())) l.active(on);
  }
  private void failure(Object o) { failure(o,"voice_catalog_or_player"); }
  /**
   * Failures are logged and reported only to the owner's listener, if still attached.
   */
  private void failure(Object o,String detail) { Log.w("RoomSpeech", "Offline voice playback failed: "+detail); Listener l = listeners.get(o); if (l != null) l.failed(); }
  /**
   * Returns at once while a clip is current; completion and cancellation call it again.
   */
  private void next() {
    if (current != null) return;
    if (queue.isEmpty()) { active(false); return; }
    // In conversation mode the first prompt anywhere in the queue is taken and non-prompts stay
    // queued; with none, playback goes idle though the queue is not empty.
    if (conversation) {
      for (Iterator<Request> it = queue.iterator(); it.hasNext();) {
        Request r = it.next();
        if (r.prompt) { current = r; it.remove(); break; }
      }
      if (current == null) { active(false); return; }
    } else {
      current = queue.remove();
    }
    active(true);
    // Prompts wait at least 250 ms; listeners may ask for up to 250 ms of lead time.
    int base = current.narration ? 0 : 250;
    for (Listener l : new ArrayList<>(listeners.values())) base = Math.max(base, Math.min(250, l.leadMs()));
    // E.g. a prompt whose listener asks 400 ms waits 250 ms; narration with a 100 ms listener lead
    // waits 100 ms unless its notBefore is later.
    final long startAt = Math.max(current.notBefore, SystemClock.elapsedRealtime() + base);
    final MediaPlayer p;
    try {
      p = new MediaPlayer(); player = p;
    } catch (Exception e) {
      // If no player can be created, the request is dropped, its owner told, and the next one
      // tried.
      Object owner = current.owner; current = null; failure(owner); next(); return;
    }
    try {
      p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      // Clips are read in place through an asset file descriptor, which requires the asset to be
      // stored uncompressed; the descriptor is closed once setDataSource has it.
      try (AssetFileDescriptor fd = context.getAssets().openFd(current.file)) { p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()); }
      p.setVolume(current.narration?current.gain*narrationVolume:promptVolume,current.narration?current.gain*narrationVolume:promptVolume);
      // Callbacks compare player with mp so events from a released player are ignored.
      p.setOnPreparedListener(mp -> { if (player != mp) return; Runnable started=() -> { if (player == mp) try {
        // Skip narration that can no longer finish before its deadline.
        deferredStart=null;
        if(current.narration&&SystemClock.elapsedRealtime()+current.duration>current.deadline){complete(mp,false);return;}
        mp.start();
        // Replaces the prepare watchdog with a playback one: narration gets its duration plus 3 s,
        // a prompt 15 s.
        if(watchdog!=null)ui.removeCallbacks(watchdog);watchdog=()->complete(mp,true,"playback_timeout");ui.postDelayed(watchdog,current.narration?current.duration+3000:15000);
      } catch (Exception e) { complete(mp, true); } };
        // The delayed start is kept in deferredStart so release() can cancel it.
        long delay=startAt-SystemClock.elapsedRealtime();if(delay>0)ui.postDelayed(deferredStart=started,delay);else started.run(); });
      p.setOnCompletionListener(mp -> complete(mp, false));
      // Returning true marks the error handled, so the completion listener does not fire as well.
      p.setOnErrorListener((mp,what,extra)->{complete(mp,true,"decoder_"+what+"_"+extra);return true;});
      // Preparation must finish within 5 s or the clip fails.
      watchdog=()->complete(p,true,"prepare_timeout");ui.postDelayed(watchdog,5000);
      p.prepareAsync();
    } catch (Exception e) { complete(p, true); }
  }
  private void complete(MediaPlayer source, boolean failed){complete(source,failed,"playback_exception");}
  /**
   * Captures owner and file before clearing current so the failure can still be reported, then
   * advances the queue.
   */
  private void complete(MediaPlayer source, boolean failed, String detail) { if (player != source) return; Object owner = current.owner; String clip=current.file; release(); current = null; if (failed) failure(owner,detail+":"+clip); next(); }
  /**
   * Clears player before releasing so late callbacks from the released player fail the identity
   * check.
   */
  private void release() { if(deferredStart!=null){ui.removeCallbacks(deferredStart);deferredStart=null;} if(watchdog!=null){ui.removeCallbacks(watchdog);watchdog=null;} if (player != null) { MediaPlayer p = player; player = null; p.release(); } }
  private static final class Request {
    final Object owner; final String file; final boolean prompt;final boolean narration;final float gain;final long deadline,duration,notBefore;
    /**
     * Prompt requests have no deadline or earliest start; duration is only checked for narration.
     */
    Request(Object owner,String name,boolean prompt){this(owner,"voice-prompts/"+name,prompt,false,1f,Long.MAX_VALUE,15000,0);}
    Request(Object owner,String file,boolean prompt,boolean narration,float gain,long deadline,long duration,long notBefore){this.owner=owner;this.file=file;this.prompt=prompt;this.narration=narration;this.gain=gain;this.deadline=deadline;this.duration=duration;this.notBefore=notBefore;}
  }
}
