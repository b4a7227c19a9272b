// Stand-in for the site's socket server, which can't be had: it only lets the app's socket
// and photo downloads be exercised on this machine (see stubs/stand-in.sh).
//
//   https://<host>:8333   Socket.IO; each client's session comes from the handshake query
//                         (?session=...). POST /emit/<session>/<event> with a JSON body emits
//                         that event, with the parsed body, to every socket of that session
//                         and answers with the number of sockets reached.
//   https://<host>:443    the files of the photos folder, e.g. /pseudo/96,96/<to>/<pseudo>.jpg
//
// Usage: node server.js [cert.pem key.pem photos-dir]
// or with STANDIN_CERT, STANDIN_KEY, STANDIN_PHOTOS set.
const fs = require('fs');
const path = require('path');
const https = require('https');
const { Server } = require('socket.io');

const tls = {
    cert: fs.readFileSync(process.env.STANDIN_CERT || process.argv[2]),
    key: fs.readFileSync(process.env.STANDIN_KEY || process.argv[3])
};
const photos = process.env.STANDIN_PHOTOS || process.argv[4];

const server = https.createServer(tls, (req, res) => {
    const m = req.url.match(/^\/emit\/([^/]+)\/([^/?]+)$/);
    if (req.method !== 'POST' || !m) {
        res.writeHead(404);
        res.end();
        return;
    }
    const session = decodeURIComponent(m[1]);
    const event = decodeURIComponent(m[2]);
    let body = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
        let data;
        try {
            data = JSON.parse(body);
        } catch (e) {
            res.writeHead(400);
            res.end(e.message);
            return;
        }
        const room = io.sockets.adapter.rooms.get(session);
        const reached = room ? room.size : 0;
        io.to(session).emit(event, data);
        res.writeHead(200, { 'Content-Type': 'text/plain' });
        res.end(String(reached));
    });
});

const io = new Server(server);
io.on('connection', (socket) => {
    socket.join(String(socket.handshake.query.session));
});
server.listen(8333);

https.createServer(tls, (req, res) => {
    const file = path.join(photos, decodeURIComponent(new URL(req.url, 'https://localhost').pathname));
    fs.readFile(file, (err, data) => {
        if (err) {
            res.writeHead(404);
            res.end();
            return;
        }
        res.writeHead(200, { 'Content-Type': file.endsWith('.jpg') ? 'image/jpeg' : 'application/octet-stream' });
        res.end(data);
    });
}).listen(443);
