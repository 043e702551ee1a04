#!/usr/bin/env python3
"""Stand-in for the event's server (demo.example) and the Twitter search (search.twitter.com).

It serves a data folder on a loopback port; the app reaches it as its HTTP proxy
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the host names in the app stay.
  GET /<collection>.json?since=MS    the records of <collection>.json whose "updated" is after MS
  GET /<collection>/<serverId>.json  one record of <collection>.json
  GET /rss/<table>.xml               the file rss/<table>.xml
  GET /search.json?rpp=N&q=TEXT      {"results": [...]}: the tweets of tweets.json whose text holds
                                     TEXT ("from:NAME": whose from_user is NAME), N at most
  POST /messages.json                a form, appended to messages.json with its "received" time
A collection with no file answers an empty array; anything else is 404.

Usage: python3 stubs/server.py PORT DATA_FOLDER
"""
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = '.'


def load(name):
    path = os.path.join(DATA, name)
    if not os.path.exists(path):
        return []
    with open(path, encoding='utf-8') as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind='application/json'):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        parts = url.path.strip('/').split('/')
        if url.path == '/search.json':
            q = query.get('q', [''])[0].lower()
            if q.startswith('from:'):
                found = [t for t in load('tweets.json') if t.get('from_user', '').lower() == q[5:]]
            else:
                found = [t for t in load('tweets.json') if q in t.get('text', '').lower()]
            rpp = int(query.get('rpp', ['40'])[0])
            return self.answer(200, json.dumps({'results': found[:rpp]}))
        if len(parts) == 2 and parts[0] == 'rss' and parts[1].endswith('.xml'):
            path = os.path.join(DATA, 'rss', parts[1])
            if os.path.exists(path):
                with open(path, encoding='utf-8') as f:
                    return self.answer(200, f.read(), 'application/rss+xml')
        elif len(parts) == 1 and parts[0].endswith('.json'):
            since = int(query.get('since', ['0'])[0])
            return self.answer(200, json.dumps([r for r in load(parts[0]) if r.get('updated', 0) > since]))
        elif len(parts) == 2 and parts[1].endswith('.json'):
            for record in load(parts[0] + '.json'):
                if str(record.get('serverId')) == parts[1][:-5]:
                    return self.answer(200, json.dumps(record))
        self.answer(404, '{"error": "not found"}')

    def do_POST(self):
        if urlsplit(self.path).path != '/messages.json':
            return self.answer(404, '{"error": "not found"}')
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))
        message = {key: values[0] for key, values in form.items()}
        message['received'] = int(time.time() * 1000)
        messages = load('messages.json') + [message]
        with open(os.path.join(DATA, 'messages.json'), 'w', encoding='utf-8') as f:
            json.dump(messages, f, indent=1)
        self.answer(200, json.dumps(message))

    def log_message(self, fmt, *args):
        sys.stderr.write('stub server: ' + (fmt % args) + '\n')


if __name__ == '__main__':
    DATA = sys.argv[2]
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
