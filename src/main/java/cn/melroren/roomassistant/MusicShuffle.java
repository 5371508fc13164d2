/*
 * Plays tracks in shuffled rounds with no repeat inside a round, keeping a history of up to 200
 * picks with a cursor for going back and replaying forward. update() resets everything when the
 * track set changes, keeping the current track if it survives. next() replays history ahead of the
 * cursor before drawing from remaining, refilling when that is empty.
 */
package cn.melroren.roomassistant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

final class MusicShuffle {
  private final Set<String> tracks = new LinkedHashSet<>();
  private final List<String> remaining = new ArrayList<>();
  private final List<String> history = new ArrayList<>();
  /**
   * Index into history; -1 means no current track.
   */
  private int cursor = -1;
  private final Random random;

  MusicShuffle(Random random) {
    this.random = random;
  }

  MusicShuffle() {
    this(new Random());
  }

  String current() {
    return cursor < 0 ? "" : history.get(cursor);
  }

  void update(Collection<String> available, String lastPlayed) {
    Set<String> next = new LinkedHashSet<>();
    for (var name : available) if (name != null && !name.isEmpty()) next.add(name);
    // Set equality ignores order, so a reordered list leaves the state untouched.
    if (tracks.equals(next)) return;
    var current = current();
    tracks.clear();
    tracks.addAll(next);
    remaining.clear();
    history.clear();
    cursor = -1;
    if (tracks.isEmpty()) return;
    if (tracks.contains(current)) {
      history.add(current);
      cursor = 0;
      remaining.addAll(tracks);
      remaining.remove(current);
      Collections.shuffle(remaining, random);
    } else {
      // Otherwise a fresh round avoids lastPlayed as its first pick, and that first pick becomes
      // current.
      refill(lastPlayed);
      advance();
    }
  }

  String next() {
    if (tracks.size() < 2) return current();
    if (cursor + 1 < history.size()) return history.get(++cursor);
    if (remaining.isEmpty()) refill(current());
    return advance();
  }

  String peekNext() {
    if (tracks.size() < 2) return current();
    if (cursor + 1 < history.size()) return history.get(cursor + 1);
    if (remaining.isEmpty()) refill(current());
    // Peeking may refill, and next() then draws that same first entry.
    return remaining.get(0);
  }

  String completed(String name) {
    // A completion for a track that is no longer current does not advance.
    return current().equals(name) ? next() : current();
  }

  String previous() {
    if (cursor > 0) cursor--;
    return current();
  }

  boolean canPrevious() {
    return cursor > 0;
  }

  private void refill(String avoid) {
    remaining.clear();
    remaining.addAll(tracks);
    Collections.shuffle(remaining, random);
    // Avoids a repeat across rounds: with tracks A, B and C and A to avoid, an A drawn first swaps
    // with a random later slot.
    if (remaining.size() > 1 && remaining.get(0).equals(avoid))
      Collections.swap(remaining, 0, 1 + random.nextInt(remaining.size() - 1));
  }

  private String advance() {
    if (remaining.isEmpty()) return current();
    history.add(remaining.remove(0));
    cursor = history.size() - 1;
    // Dropping the oldest entry shifts every index down, so the cursor follows.
    if (history.size() > 200) {
      history.remove(0);
      cursor--;
    }
    return current();
  }
}
