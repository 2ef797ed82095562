// Stand-in for the servers that the library talks to, which can't be had here (see README):
// the stream service (api.streamhost.example: GET /streams/{id}, socket.io namespace /client),
// the captions service (api.captions.example: GET /streams/{id}/subtitles/{language}) and the
// voices and speech GraphQL services (api.streamvoice.example, api.speechapp.example: POST
// /graphql). One HTTPS server on 127.0.0.1:443 answers for all of these names; the changes that
// a stream's console would make (PUT/POST/PATCH/DELETE below) are stored and broadcast to the
// socket rooms. Data: data.json beside this file.
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Server } = require('socket.io');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const streams = new Map(data.streams.map((stream) => [stream._id, stream]));

const server = https.createServer({
  key: fs.readFileSync(path.join(__dirname, 'key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'cert.pem')),
});
const io = new Server(server, { cors: { origin: '*' } });
const clients = io.of('/client');

clients.use((socket, next) => (socket.handshake.query.token ? next() : next(new Error('token required'))));
clients.on('connection', (socket) => {
  socket.on('subscribe', (room) => socket.join(String(room)));
  socket.on('unsubscribe', (room) => socket.leave(String(room)));
});

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function streamView(stream) {
  const { subtitles, ...rest } = stream;
  return { ...rest, subtitles: subtitles.map(({ language }) => ({ language })) };
}

const languagesOf = (stream) => stream.subtitles.map((subtitle) => subtitle.language);

function jwt(payload) {
  const part = (object) => Buffer.from(JSON.stringify(object)).toString('base64url');
  return `${part({ alg: 'none', typ: 'JWT' })}.${part(payload)}.`;
}

function tokenIsActive(header) {
  const token = /^Bearer (.+)$/.exec(header || '');
  try {
    const payload = JSON.parse(Buffer.from(token[1].split('.')[1], 'base64url').toString('utf8'));
    return typeof payload.exp === 'number' && payload.exp * 1000 > Date.now();
  } catch (error) {
    return false;
  }
}

// A plain stand-in for a synthesizer: silent 8 kHz 8-bit mono WAV, 60 ms a character at rate 1.
function silentWav(text, speechRate) {
  const samples = Math.round((8000 * 0.06 * text.length) / (speechRate > 0 ? speechRate : 1));
  const wav = Buffer.alloc(44 + samples, 128);
  wav.write('RIFF', 0);
  wav.writeUInt32LE(36 + samples, 4);
  wav.write('WAVEfmt ', 8);
  wav.writeUInt32LE(16, 16);
  wav.writeUInt16LE(1, 20);
  wav.writeUInt16LE(1, 22);
  wav.writeUInt32LE(8000, 24);
  wav.writeUInt32LE(8000, 28);
  wav.writeUInt16LE(1, 32);
  wav.writeUInt16LE(8, 34);
  wav.write('data', 36);
  wav.writeUInt32LE(samples, 40);
  return wav.toString('base64');
}

function graphql(req, res, { query = '', variables = {} }) {
  const error = (message) => send(res, 200, { data: null, errors: [{ message }] });
  if (query.includes('refreshAccessToken')) {
    if (!data.refreshTokens.includes(variables.refreshToken)) return error('unknown refresh token');
    const exp = Math.floor(Date.now() / 1000) + 3600;
    return send(res, 200, { data: { refreshAccessToken: jwt({ sub: 'listener', exp }) } });
  }
  if (!tokenIsActive(req.headers.authorization)) return send(res, 401, { errors: [{ message: 'access token missing or expired' }] });
  if (query.includes('voicesForLanguage')) {
    const code = String(variables.languageCode);
    const matches = (languageCode) => languageCode === code || languageCode.startsWith(`${code}-`);
    return send(res, 200, { data: { voicesForLanguage: data.voices.filter((voice) => voice.languageCodes.some(matches)) } });
  }
  if (query.includes('synthesizeSpeech')) {
    const { text, languageCode, name, speechRate } = variables;
    const voice = data.voices.find((candidate) => candidate.name === name && candidate.languageCodes.includes(languageCode));
    if (!voice || typeof text !== 'string') return error(`no voice ${name} for ${languageCode}`);
    return send(res, 200, { data: { synthesizeSpeech: silentWav(text, Number(speechRate)) } });
  }
  return error('unknown operation');
}

function route(req, res, body) {
  const method = req.headers['x-http-method-override'] || req.method;
  const url = new URL(req.url, 'https://stand-in');
  if (url.pathname === '/graphql' && method === 'POST') return graphql(req, res, body || {});
  const [, id, part, language, cues] = /^\/streams\/([^/]+)(?:\/(state|info|subtitles)(?:\/([^/]+)(\/cues)?)?)?$/.exec(url.pathname) || [];
  const stream = streams.get(id);
  if (!stream) return send(res, 404, { error: 'no such stream' });
  const subtitle = stream.subtitles.find((candidate) => candidate.language === language);
  const track = `${id}-${language}`;
  if (method === 'GET' && !part) return send(res, 200, { data: streamView(stream) });
  if (method === 'GET' && part === 'subtitles' && language && !cues) {
    return subtitle ? send(res, 200, { data: subtitle }) : send(res, 404, { error: 'no such subtitle' });
  }
  if (method === 'PUT' && part === 'state' && body) {
    stream.state = { playing: Boolean(body.playing), time: Number(body.time) };
    clients.to(id).emit('state', stream.state);
    return send(res, 200, { data: stream.state });
  }
  if (method === 'PUT' && part === 'info' && body) {
    stream.info = body;
    clients.to(id).emit('info', stream.info);
    return send(res, 200, { data: stream.info });
  }
  if (method === 'PUT' && part === 'subtitles' && language && !cues && body) {
    const all = Array.isArray(body) ? body : body.cues || [];
    if (subtitle) subtitle.cues = all;
    else stream.subtitles.push({ language, cues: all });
    clients.to(track).emit('subtitle', { language, cues: all });
    clients.to(track).emit('cues', all);
    if (!subtitle) clients.to(id).emit('languages', languagesOf(stream));
    return send(res, 200, { data: { language, cues: all } });
  }
  if (method === 'DELETE' && part === 'subtitles' && subtitle && !cues) {
    stream.subtitles = stream.subtitles.filter((candidate) => candidate !== subtitle);
    clients.to(id).emit('languages', languagesOf(stream));
    return send(res, 200, { data: languagesOf(stream) });
  }
  if (cues && subtitle && Array.isArray(body) && (method === 'POST' || method === 'PATCH')) {
    if (method === 'POST') {
      subtitle.cues.push(...body);
      clients.to(track).emit('push cues', body);
    } else {
      subtitle.cues = subtitle.cues.map((cue) => body.find((update) => update.text === cue.text) || cue);
      clients.to(track).emit('update cues', body);
    }
    return send(res, 200, { data: subtitle });
  }
  return send(res, 404, { error: `no route for ${method} ${url.pathname}` });
}

server.on('request', (req, res) => {
  if (req.url.startsWith('/socket.io/')) return;
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    let body = null;
    try {
      body = text ? JSON.parse(text) : null;
    } catch (error) {
      return send(res, 400, { error: 'body is not JSON' });
    }
    return route(req, res, body);
  });
});

server.listen(Number(process.env.PORT || 443), '127.0.0.1', () => console.log('stand-in servers listening'));
