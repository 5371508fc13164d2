'use strict';
// The page's only way out is the AndroidHost bridge: the CSP forbids network access and inline script.
const $ = (id) => document.getElementById(id);
const say = (id, text) => { $(id).textContent = text == null ? '' : String(text); };
const waiting = {};
let seq = 0, paired = false, revision = null, polling = false, pollTimer = 0;
let session = null, musicKey = '', musicPaused = false, heldUntil = 0, holdTimer = 0;
let draft = null, voiceEnabled = false;
const failed = {};

const VOICE = { off: '语音已关闭', loading: '语音正在准备…', listening: '正在聆听，请说出需求',
  ready: '语音待命中', timeout: '没有听到声音', error: '语音出错', scheduled: '语音休息时段' };
const LIBRARY = { current: '曲库已同步', downloading: '正在下载曲库', waiting: '等待同步曲库',
  error: '曲库同步失败', offline: '使用已保存的曲库' };
const UPDATE = { idle: '尚未检查更新', checking: '正在检查更新…', current: '已是最新版本',
  ready: '新版本已准备好，可以安装', downloading: '正在下载更新', installing: '正在安装更新…',
  confirmation: '等待确认安装' };

function call(command, payload) {
  return new Promise((resolve) => {
    const id = String(++seq);
    waiting[id] = resolve;
    try { AndroidHost.dispatch(id, command, JSON.stringify(payload || {})); }
    catch (e) { delete waiting[id]; resolve({ ok: false, error: '助手未响应' }); }
  });
}

window.__nativeResult = (id, r) => {
  const done = waiting[id];
  if (!done) return;
  delete waiting[id];
  done(r || { ok: false, error: '操作失败' });
};

// Shows the outcome in the line `out`; a refused token sends the page back to pairing.
async function run(command, payload, out, okText) {
  const r = await call(command, payload);
  if (r.unauthorized) { unpaired('配对已失效，请重新配对', true); return r; }
  if (out) say(out, r.ok ? okText || '' : (r.staffRequired ? '需要员工确认：' : '') + (r.error || '操作失败'));
  return r;
}

function uuid() {
  const b = crypto.getRandomValues(new Uint8Array(16));
  b[6] = b[6] & 15 | 64; b[8] = b[8] & 63 | 128;
  const h = Array.from(b, (x) => (x + 256).toString(16).slice(1)).join('');
  return h.slice(0, 8) + '-' + h.slice(8, 12) + '-' + h.slice(12, 16) + '-' + h.slice(16, 20) + '-' + h.slice(20);
}

// The same input VoiceService delivers, marked as sent from the screen.
function ticket(requestId, message, createdAt, out, okText) {
  return run('command', { action: 'ticket.create', input: { requestId, kind: 'call', message,
    source: 'tablet', createdAt: createdAt || Date.now() } }, out, okText);
}

async function load() {
  const r = await call('config');
  if (!r.ok) { say('note', r.error); setTimeout(load, 5000); return; }
  const c = r.data;
  $('screen').value = String(c.idleScreenMinutes);
  $('prompt-volume').value = c.promptVolume;
  $('narration-volume').value = c.narrationVolume;
  $('music-voice').checked = !!c.musicVoiceEnabled;
  setVoice(c.voiceEnabled, c.voiceStatus);
  showRoute(c.recognition || {});
  showConnection(c.connection || {});
  say('diag', AndroidHost.startupInfo() + '\n' + (c.name || '') + ' · 版本 ' + c.version +
    (c.paired ? ' · ' + c.voiceHoursLabel : ''));
  (c.voicePending || []).forEach(addFailed);
  if (!c.paired) { unpaired('', false); return; }
  paired = true;
  $('pairing').hidden = true; $('main').hidden = false;
  poll();
  const info = await call('music.info');
  if (info.ok) showLibrary(info.data);
}

async function unpaired(message, forget) {
  paired = false; revision = null; session = null; musicKey = '';
  clearTimeout(pollTimer);
  Object.keys(failed).forEach(dropFailed);
  if (forget) await call('forget');
  $('main').hidden = true; $('pairing').hidden = false;
  say('pair-msg', message);
}

async function poll() {
  if (polling || !paired) return;
  polling = true; clearTimeout(pollTimer);
  const r = await call('state', revision == null ? {} : { revision });
  polling = false;
  if (!paired) return;
  if (r.unauthorized) { unpaired('配对已失效，请重新配对', true); return; }
  if (!r.ok) say('note', '前台连接失败：' + r.error);
  else {
    say('note', '');
    if (!r.data.unchanged) {
      revision = r.data.revision;
      if (r.data.room && 'session' in r.data.room) showRoom(r.data.room.session);
    }
  }
  pollTimer = setTimeout(poll, 4000);
}

function showRoom(s) {
  session = s || null;
  const running = !!s && s.status === 'running';
  say('room', !s ? '当前没有进行中的服务' : (running ? '服务进行中' : '服务状态：' + s.status) +
    ' · 项目 ' + s.projectId + (s.musicDisabled ? ' · 客人已关闭音乐' : ''));
  $('guest-music').textContent = s && s.musicDisabled ? '开启音乐' : '关闭音乐';
  if (running) $('project').value = s.projectId;
  else musicPaused = false;
  followMusic();
}

// Music plays the running project's playlist unless the guest switched it off or it was paused.
function followMusic() {
  const projectId = session && session.status === 'running' ? session.projectId || '' : '';
  const playing = !!projectId && !session.musicDisabled && !musicPaused;
  $('pause').textContent = musicPaused ? '继续' : '暂停';
  if (projectId + '|' + playing === musicKey) return;
  musicKey = projectId + '|' + playing;
  call('music.sync', { projectId, playing });
}

async function roomCommand(payload, okText) {
  say('room-msg', '正在发送…');
  const r = await run('command', payload, 'room-msg', okText);
  if (r.ok && r.data.room && 'session' in r.data.room) showRoom(r.data.room.session);
  poll();
}

function setVoice(enabled, status, message) {
  if (enabled != null) voiceEnabled = !!enabled;
  $('voice-toggle').textContent = voiceEnabled ? '关闭语音' : '开启语音';
  if (status) say('voice-status', (VOICE[status] || status) + (message ? '：' + message : ''));
}

function showRoute(e) {
  if (e.message) say('voice-route', (e.online ? '在线识别' : '离线识别') + ' · ' + e.message);
}

function showDraft(d) {
  draft = d;
  $('draft').hidden = !d;
  if (d) { say('draft-text', d.text); say('countdown', d.uncertain ? '请核对后发送' : ''); }
}

function addFailed(item) {
  if (!item || !item.requestId || failed[item.requestId]) return;
  const row = document.createElement('div');
  const label = document.createElement('span');
  const retry = document.createElement('button');
  label.textContent = '未确认送达：' + item.message + ' ';
  retry.textContent = '重试';
  retry.onclick = async () => {
    retry.disabled = true;
    const r = await ticket(item.requestId, item.message, item.createdAt, 'voice-hint', '已通知前台');
    retry.disabled = false;
    if (r.ok) { call('voice.clearPending', { requestId: item.requestId }); dropFailed(item.requestId); }
  };
  row.append(label, retry);
  failed[item.requestId] = row;
  $('failed').append(row);
}

function dropFailed(requestId) {
  if (failed[requestId]) { failed[requestId].remove(); delete failed[requestId]; }
}

function showLibrary(info) {
  if (!info) return;
  let t = (LIBRARY[info.status] || '曲库未同步') + (info.total ? ' ' + info.done + '/' + info.total : '');
  if (info.availableCount) t += ' · 可播放 ' + info.availableCount + ' 首';
  if (info.error) t += '\n' + info.error;
  say('library', t);
}

const clock = (ms) => { const s = Math.floor((ms || 0) / 1000); return Math.floor(s / 60) + ':' + String(s % 60).padStart(2, '0'); };

function showUpdate(u) {
  let t = '当前版本 ' + (u.currentVersion || '') + ' · ' + (UPDATE[u.status] || u.status || '');
  if (u.version) t += ' · 新版本 ' + u.version;
  if (u.status === 'downloading') t += ' ' + u.progress + '%';
  if (u.waitReason) t += '\n' + u.waitReason;
  if (u.error) t += '\n' + u.error;
  if (u.permissionNeeded) t += '\n安装前需要允许本应用安装更新';
  say('update', t);
  $('update-install').hidden = u.status !== 'ready' && u.status !== 'confirmation';
}

function showKiosk(k) {
  say('kiosk', (k.locked ? '专用模式已锁定' : '专用模式未锁定') + (k.deviceOwner ? '' : ' · 未设为设备所有者') +
    (k.needsSetup ? ' · 需要完成专用平板设置' : '') + (k.error ? '\n' + k.error : ''));
}

function showConnection(c) {
  say('connection', '后台连接' + (c.running ? '运行中' : '未运行') +
    (c.lastSuccessAt ? ' · 最近连通 ' + new Date(c.lastSuccessAt).toLocaleTimeString('zh-CN') : '') +
    (c.batteryExempt ? ' · 已允许后台运行' : ' · 未允许后台运行') + (c.error ? '\n' + c.error : ''));
}

async function pairQr(text) {
  let qr;
  try { qr = JSON.parse(text); } catch (e) { say('pair-msg', '请扫描房间助手的配对二维码'); return; }
  say('pair-msg', '正在配对…');
  const r = await run('pair.qr', qr, 'pair-msg', '配对成功');
  if (r.ok) load();
}

// Music stays ducked while a test prompt or narration plays; the envelope follows the narration level.
function holdMusic(ms, envelope) {
  clearTimeout(holdTimer);
  call('music.duck', { active: true });
  if (envelope != null) call('music.envelope', { gain: envelope });
  holdTimer = setTimeout(releaseMusic, ms);
}

function releaseMusic() {
  clearTimeout(holdTimer);
  call('music.duck', { active: false });
  call('music.envelope', { gain: 1 });
}

window.__nativeEvent = (e) => {
  if (!e) return;
  switch (e.type) {
    case 'voice': setVoice(e.enabled, e.status, e.message ||
      (e.status === 'scheduled' && e.opening ? e.opening + ' 自动恢复' : '')); break;
    case 'voice-focus': say('voice-hint', '正在听…'); break;
    case 'voice-route': showRoute(e); break;
    case 'voice-feedback':
      if (e.playing) say('voice-hint', '正在播放提示语…');
      else if ($('voice-hint').textContent === '正在播放提示语…') say('voice-hint', '');
      break;
    case 'voice-prompt': case 'voice-processing': case 'voice-retry': case 'speech-error':
      say('voice-hint', e.message); break;
    case 'voice-countdown': if (draft) say('countdown', e.remaining + ' 秒后自动发送'); break;
    case 'voice-cancelled': showDraft(null); say('voice-hint', '已取消'); break;
    case 'voice-sent':
      if (draft && draft.requestId === e.requestId) showDraft(null);
      dropFailed(e.requestId);
      say('voice-hint', '已通知前台：' + e.text); break;
    case 'voice-send-error': addFailed(e.item); say('voice-hint', e.message); break;
    case 'speech':
      if (e.handledInService) showDraft({ requestId: e.requestId, text: e.text, uncertain: e.uncertain });
      else say('voice-hint', '听到：' + e.text);
      break;
    case 'music':
      if ('title' in e) {
        say('music-title', e.title + (e.count ? '（' + e.index + '/' + e.count + '）' : ''));
        $('prev').disabled = !e.canPrevious;
      }
      say('music-msg', e.error);
      if (e.paused) { musicPaused = true; followMusic(); }
      break;
    case 'music-progress':
      if (Date.now() < heldUntil) break;
      $('seek').max = e.duration; $('seek').value = e.position; $('volume').value = e.volume;
      say('music-time', clock(e.position) + ' / ' + clock(e.duration));
      break;
    case 'music-library': showLibrary(e.info); break;
    case 'music-command':
      if (e.action === 'play' || e.action === 'pause') { musicPaused = e.action === 'pause'; followMusic(); }
      else if (e.action === 'next') call('music.next');
      else if (e.action === 'previous') call('music.previous');
      break;
    case 'update': showUpdate(e); break;
    case 'kiosk': showKiosk(e); break;
    case 'pair-scan': if (e.error) say('pair-msg', e.error); else if (e.text) pairQr(e.text); break;
    default: if (e.message || e.text) say('voice-hint', e.message || e.text);
  }
};

$('scan').onclick = () => run('pair.scan', {}, 'pair-msg', '请将二维码对准摄像头');
$('pair').onclick = async () => {
  let base = $('pair-base').value.trim();
  const code = $('pair-code').value.trim(), name = $('pair-name').value.trim() || '房间平板';
  if (!/^\d{6}$/.test(code)) { say('pair-msg', '请输入6位配对码'); return; }
  if (!/^https?:\/\//.test(base)) base = 'http://' + base;
  say('pair-msg', '正在配对…');
  const r = await run('pair', { base, code, name }, 'pair-msg', '配对成功');
  if (r.ok) load();
};

$('start').onclick = () => roomCommand({ action: 'session.start', projectId: $('project').value }, '服务已开始');
$('end').onclick = () => roomCommand({ action: 'session.end' }, '服务已结束');
$('guest-music').onclick = () => roomCommand({ action: 'session.music', enabled: !!(session && session.musicDisabled) }, '已更新');
$('call').onclick = async () => {
  const message = $('call-text').value.trim();
  if (!message) { say('call-msg', '请先输入需求'); return; }
  $('call').disabled = true; say('call-msg', '正在发送…');
  const r = await ticket(uuid(), message, 0, 'call-msg', '已通知前台');
  $('call').disabled = false;
  if (r.ok) $('call-text').value = '';
};

$('voice-toggle').onclick = async () => {
  const on = !voiceEnabled;
  const r = await run(on ? 'voice.start' : 'voice.stop', {}, 'voice-hint');
  if (r.ok) setVoice(on);
};
$('listen').onclick = () => run('voice.listen', {}, 'voice-hint');
$('disarm').onclick = () => run('voice.disarm', {}, 'voice-hint');
// The service's own countdown is cancelled first so the draft is not sent twice.
$('draft-send').onclick = async () => {
  const d = draft;
  if (!d) return;
  showDraft(null);
  await call('voice.cancelPending');
  const r = await ticket(d.requestId, d.text, 0, 'voice-hint', '已通知前台：' + d.text);
  if (r.ok) call('voice.clearPending', { requestId: d.requestId });
  else addFailed({ requestId: d.requestId, message: d.text });
};
$('draft-cancel').onclick = () => { showDraft(null); run('voice.cancelPending', {}, 'voice-hint', '已取消'); };

$('prev').onclick = () => call('music.previous');
$('next').onclick = () => call('music.next');
$('pause').onclick = () => { musicPaused = !musicPaused; followMusic(); };
$('resync').onclick = async () => {
  await run('music.library', {}, 'music-msg');
  const info = await call('music.info');
  if (info.ok) showLibrary(info.data);
};
$('seek').oninput = $('volume').oninput = () => { heldUntil = Date.now() + 1500; };
$('seek').onchange = () => run('music.seek', { position: Number($('seek').value) }, 'music-msg');
$('volume').onchange = () => run('music.volume', { volume: $('volume').value / 100 }, 'music-msg');

$('open-settings').onclick = async () => {
  say('settings-msg', '');
  $('settings').showModal();
  const u = await call('update.info');
  if (u.ok) showUpdate(u.data);
  const k = await call('kiosk.info');
  if (k.ok) showKiosk(k.data);
  const c = await call('config');
  if (c.ok) showConnection(c.data.connection || {});
};
$('close-settings').onclick = () => $('settings').close();
$('screen').onchange = () => run('screen.configure', { minutes: Number($('screen').value) }, 'settings-msg', '已保存');
$('prompt-volume').onchange = () => run('speech.volume', { volume: $('prompt-volume').value / 100 }, 'settings-msg', '已保存');
$('narration-volume').onchange = () => run('narration.volume', { volume: $('narration-volume').value / 100 }, 'settings-msg', '已保存');
$('music-voice').onchange = () => run('music.voice', { enabled: $('music-voice').checked }, 'settings-msg', '已保存');
$('try-prompt').onclick = () => {
  holdMusic(5000);
  run('speak', { text: '贵宾您好，有什么可以帮您？' }, 'settings-msg');
};
$('try-narration').onclick = () => {
  holdMusic(20000, $('narration-volume').value / 100);
  run('narration.play', { id: '5e1a0c9b7d3f2a4e6b80', group: 'demo', ttlMs: 60000, delayMs: 0 }, 'settings-msg');
};
$('stop-narration').onclick = () => { call('narration.stop'); releaseMusic(); };
$('update-check').onclick = () => run('update.check', {}, 'settings-msg');
$('update-install').onclick = () => run('update.install', {}, 'settings-msg');
$('kiosk-exit').onclick = () => run('kiosk.exit', {}, 'settings-msg');
$('background').onclick = () => run('voice.backgroundSettings', {}, 'settings-msg');
$('forget').onclick = async () => {
  $('settings').close();
  showDraft(null);
  await unpaired('已解除配对', true);
};

AndroidHost.startupReady();
say('diag', AndroidHost.startupInfo());
load();
