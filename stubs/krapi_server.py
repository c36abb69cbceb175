#!/usr/bin/python3
"""Stand-in KrApi server, for running and testing the app on this machine.

The real KrApi server can't be had here. This one speaks the same protocol as the classes in
self/milara/krapi and computes every answer from the request: the mathematics with SymPy, the
graphs with Matplotlib. It listens on the host and port of krapi_base_url (src/main/res), one port
for http and https; a self-signed certificate for localhost and a PKCS12 truststore of it are made
in stubs/.tls on first start.

Run: /usr/bin/python3 stubs/krapi_server.py
"""
import json
import os
import re
import socket
import ssl
import subprocess
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from itertools import product
from urllib.parse import parse_qs, urlparse

import matplotlib
matplotlib.use('Agg')
import matplotlib.pyplot as plt
import numpy as np
import sympy as sp
from sympy.logic.boolalg import truth_table
from sympy.parsing.sympy_parser import (convert_xor, implicit_application, implicit_multiplication,
                                        implicit_multiplication_application, parse_expr, split_symbols,
                                        standard_transformations)

HERE = os.path.dirname(os.path.abspath(__file__))
TLS_DIR = os.path.join(HERE, '.tls')
IMAGES_DIR = os.path.join(HERE, '.images')
TRUSTSTORE_PASSWORD = 'krapistub'


def app_string(name):
    with open(os.path.join(HERE, '..', 'src', 'main', 'res', 'values', 'strings.xml')) as f:
        return re.search(r'<string name="%s">([^<]*)</string>' % name, f.read()).group(1)


HOST, PORT = app_string('krapi_base_url').rsplit(':', 1)
VERSION, VERSION_2 = app_string('krapi_version'), app_string('krapi_version_2')

STRICT = standard_transformations + (convert_xor,)
READINGS = [STRICT + (implicit_multiplication_application,),
            STRICT + (implicit_multiplication,),
            STRICT + (split_symbols, implicit_multiplication, implicit_application)]
TWO_PI = 2 * sp.pi


class InputError(Exception):
    pass


# ---------- reading the input ----------

def expr(text, transformations=STRICT, complex_unit=False, extra=None):
    names = {'e': sp.E, 'pi': sp.pi, 'oo': sp.oo, 'ln': sp.log}
    if complex_unit:
        names['i'] = sp.I
    names.update(extra or {})
    try:
        return parse_expr(text, local_dict=names, transformations=transformations)
    except Exception:
        raise InputError('Could not read "%s": check the brackets and the operators' % text)


def relation(text, transformations=STRICT, extra=None):
    """An equation 'a = b' as Eq(a, b); anything else as an expression or an inequality."""
    sides = re.split(r'(?<![<>=!])=(?!=)', text)
    if len(sides) == 2:
        return sp.Eq(expr(sides[0], transformations, extra=extra), expr(sides[1], transformations, extra=extra))
    if len(sides) > 2:
        raise InputError('Could not read "%s": more than one "="' % text)
    return expr(text, transformations, extra=extra)


def field(data, key, default):
    value = str(data.get(key) or '').strip()
    return value if value else default


def diff_names(text, x):
    """y, y', y'' ... as y(x) and its derivatives."""
    y = sp.Function('y')(x)
    text = re.sub(r"y('+)", lambda m: 'yd%d' % len(m.group(1)), text)
    names = {'y': y}
    names.update({'yd%d' % k: y.diff(x, k) for k in range(1, 10)})
    return text, names, y


def prepare(pod, data, tr):
    """Parses the input of a rule; raises InputError when it can't be read."""
    if pod == 'equation.many':
        return [sp.Eq(expr(row['solve1'], tr), expr(row['solve2'], tr)) for row in data]
    if pod == 'mathlog.logic':
        return expr(data['expr'], standard_transformations)
    x = sp.Symbol(field(data, 't' if pod == 'funcgraphs.parameter' else 'x',
                        'n' if pod == 'series.sumof' else 't' if pod == 'funcgraphs.parameter' else 'x'))
    p = {'x': x}
    if pod == 'diffequation.one':
        text, names, y = diff_names(data['solve'], x)
        p['y'] = y
        p['eq'] = relation(text, tr, names)
        p['ics'] = {}
        for order, c in enumerate(data.get('cauchy_conditions') or []):
            point = y.diff(x, order) if order else y
            p['ics'][point.subs(x, expr(c['x0'], tr))] = expr(c['y0'], tr)
        return p
    if pod in ('equation.one', 'inequation.one'):
        p['eq'] = relation(data['solve'], tr)
        return p
    if pod == 'funcgraphs.parameter':
        p['fx'], p['fy'] = expr(data['x'], tr), expr(data['y'], tr)
        p['a'] = expr(field(data, 'bottom', '0'), tr)
        p['b'] = expr(field(data, 'top', '2*pi'), tr)
        return p
    p['f'] = expr(data['function'], tr, complex_unit=pod == 'complex.function')
    if pod == 'limit.function':
        p['x0'] = expr(field(data, 'x0', 'oo'), tr)
    elif pod in ('integral.definite', 'series.sumof'):
        p['a'], p['b'] = expr(data['bottom'], tr), expr(data['top'], tr)
    elif pod == 'series.taylor':
        p['x0'] = expr(field(data, 'x0', '0'), tr)
        try:
            p['n'] = int(field(data, 'n', '12'))
        except ValueError:
            raise InputError('The order must be a whole number')
    elif pod == 'series.fourier':
        p['a'], p['b'] = expr(field(data, 'a', '-pi'), tr), expr(field(data, 'b', 'pi'), tr)
    return p


# ---------- computing the pods ----------

def sub(e):
    text = sp.sstr(e).replace('**', '^')
    return {'latex': '$' + sp.latex(e) + '$', 'pretty': sp.pretty(e, use_unicode=True), 'pprint': text}


def text_sub(text):
    return {'pretty': text, 'pprint': text}


def pod(title, *subpods):
    return {'title': title, 'subpods': list(subpods)}


def plot(draw, polar=False):
    os.makedirs(IMAGES_DIR, exist_ok=True)
    name = uuid.uuid4().hex + '.png'
    fig = plt.figure(figsize=(5, 4), dpi=80)
    ax = fig.add_subplot(111, projection='polar' if polar else None)
    draw(ax)
    ax.grid(True)
    fig.savefig(os.path.join(IMAGES_DIR, name))
    plt.close(fig)
    return {'img': name}


def values(f, var, points):
    with np.errstate(all='ignore'):
        ys = np.broadcast_to(sp.lambdify(var, f, 'numpy')(points), points.shape).astype(float)
    ys[~np.isfinite(ys)] = np.nan
    return ys


def compute(pod_name, p):
    x = p['x'] if isinstance(p, dict) else None
    if pod_name == 'limit.function':
        f, x0 = p['f'], p['x0']
        if x0.is_infinite:
            return [pod('Input', sub(sp.Limit(f, x, x0))), pod('Limit', sub(sp.limit(f, x, x0)))]
        try:
            value = sp.limit(f, x, x0, '+-')
        except ValueError:
            value = sp.zoo
        if value != sp.zoo:
            return [pod('Input', sub(sp.Limit(f, x, x0, '+-'))), pod('Limit', sub(value))]
        return [pod('Input', sub(sp.Limit(f, x, x0, '+-'))),
                pod('One-sided limits', sub(sp.Eq(sp.Limit(f, x, x0, '-'), sp.limit(f, x, x0, '-'))),
                    sub(sp.Eq(sp.Limit(f, x, x0, '+'), sp.limit(f, x, x0, '+'))))]
    if pod_name == 'integral.definite':
        integral = sp.Integral(p['f'], (x, p['a'], p['b']))
        value = integral.doit()
        return [pod('Input', sub(integral)), pod('Definite integral', sub(value), sub(sp.N(value)))]
    if pod_name == 'integral.indefinite':
        antiderivative = sp.integrate(p['f'], x)
        return [pod('Input', sub(sp.Integral(p['f'], x))),
                pod('Antiderivative', sub(antiderivative + sp.Symbol('C')))]
    if pod_name == 'derivative.one':
        return [pod('Input', sub(sp.Derivative(p['f'], x))),
                pod('Derivative', sub(sp.simplify(sp.diff(p['f'], x))))]
    if pod_name == 'diffequation.one':
        eq = p['eq'] if isinstance(p['eq'], sp.Eq) else sp.Eq(p['eq'], 0)
        solution = sp.dsolve(eq, p['y'], ics=p['ics'] or None)
        solutions = solution if isinstance(solution, list) else [solution]
        conditions = [sub(sp.Eq(k, v)) for k, v in p['ics'].items()]
        return [pod('Input', sub(eq), *conditions), pod('Solution', *[sub(s) for s in solutions])]
    if pod_name == 'equation.one':
        eq = p['eq'] if isinstance(p['eq'], sp.Eq) else sp.Eq(p['eq'], 0)
        unknown = x if eq.has(x) else sorted(eq.free_symbols, key=str)[0]
        roots = sp.solve(eq, unknown)
        return [pod('Input', sub(eq)),
                pod('Solutions', *[sub(sp.Eq(unknown, r)) for r in roots] or [text_sub('No solutions')])]
    if pod_name == 'equation.many':
        unknowns = sorted(set().union(*[e.free_symbols for e in p]), key=str)
        found = sp.solve(p, unknowns, dict=True)
        rows = [{'latex': '$' + r',\ '.join(sp.latex(sp.Eq(k, v)) for k, v in s.items()) + '$',
                 'pprint': ', '.join('%s = %s' % (k, v) for k, v in s.items())} for s in found]
        return [pod('Input', *[sub(e) for e in p]), pod('Solution', *rows or [text_sub('No solutions')])]
    if pod_name == 'complex.function':
        z = sp.simplify(p['f'])
        re_part, im_part = sp.re(sp.expand_complex(z)), sp.im(sp.expand_complex(z))
        return [pod('Input', sub(p['f'])), pod('Value', sub(z)),
                pod('Real and imaginary parts', sub(sp.Eq(sp.Symbol('Re'), sp.simplify(re_part))),
                    sub(sp.Eq(sp.Symbol('Im'), sp.simplify(im_part)))),
                pod('Modulus and argument', sub(sp.Eq(sp.Symbol('|z|'), sp.simplify(sp.Abs(z)))),
                    sub(sp.Eq(sp.Symbol('arg'), sp.simplify(sp.arg(z)))))]
    if pod_name == 'inequation.one':
        if not isinstance(p['eq'], sp.core.relational.Relational) or isinstance(p['eq'], sp.Eq):
            raise InputError('An inequation needs <, >, <= or >=')
        solution = sp.solveset(p['eq'], x, sp.S.Reals)
        return [pod('Input', sub(p['eq'])), pod('Solution', sub(solution), sub(solution.as_relational(x)))]
    if pod_name == 'series.sumof':
        total = sp.Sum(p['f'], (x, p['a'], p['b']))
        return [pod('Input', sub(total)), pod('Sum', sub(sp.simplify(total.doit())))]
    if pod_name == 'series.taylor':
        poly = sp.series(p['f'], x, p['x0'], p['n'] + 1).removeO()
        return [pod('Input', sub(p['f']), text_sub('at %s = %s up to order %d' % (x, p['x0'], p['n']))),
                pod('Taylor polynomial', sub(poly))]
    if pod_name == 'series.fourier':
        series = sp.fourier_series(p['f'], (x, p['a'], p['b'])).truncate(5)
        return [pod('Input', sub(p['f']), text_sub('on [%s, %s]' % (p['a'], p['b']))),
                pod('Fourier series', sub(series))]
    if pod_name == 'funcgraphs.xy':
        xs = np.linspace(-10, 10, 800)
        ys = values(p['f'], x, xs)
        return [pod('Input', sub(sp.Eq(sp.Symbol('y'), p['f']))),
                pod('Graph', plot(lambda ax: ax.plot(xs, ys)))]
    if pod_name == 'funcgraphs.polar':
        ts = np.linspace(0, 2 * np.pi, 800)
        rs = values(p['f'], x, ts)
        return [pod('Input', sub(sp.Eq(sp.Symbol('r'), p['f']))),
                pod('Polar graph', plot(lambda ax: ax.plot(ts, rs), polar=True))]
    if pod_name == 'funcgraphs.parameter':
        ts = np.linspace(float(p['a']), float(p['b']), 800)
        xs, ys = values(p['fx'], x, ts), values(p['fy'], x, ts)
        return [pod('Input', sub(sp.Eq(sp.Symbol('x'), p['fx'])), sub(sp.Eq(sp.Symbol('y'), p['fy']))),
                pod('Parametric graph', plot(lambda ax: ax.plot(xs, ys)))]
    if pod_name == 'mathlog.logic':
        names = sorted(p.free_symbols, key=str)
        rows = ['$' + r'\;'.join(map(sp.latex, names)) + r'\;|\;f$']
        rows += ['$' + r'\;'.join(str(int(bool(v))) for v in values_) + r'\;|\;%d$' % bool(result)
                 for values_, result in truth_table(p, names)]
        return [pod('Input', sub(p)), pod('Simplified', sub(sp.simplify_logic(p))),
                pod('Disjunctive normal form', sub(sp.to_dnf(p, simplify=True))),
                pod('Conjunctive normal form', sub(sp.to_cnf(p, simplify=True))),
                pod('Truth table', {'latex': '<br>'.join(rows)})]
    raise InputError('Unknown pod ' + pod_name)


POD_NAMES = {'complex.function': ['input', 'value', 'parts', 'polar'],
             'mathlog.logic': ['input', 'simplified', 'dnf', 'cnf', 'table']}

EXAMPLES = {
    'limit.function': [{'function': 'sin(x)/x', 'x': 'x', 'x0': '0'}, {'function': '(1+1/x)^x', 'x': 'x', 'x0': 'oo'},
                       {'function': '(x^2-1)/(x-1)', 'x': 'x', 'x0': '1'}],
    'integral.definite': [{'function': 'x^2', 'x': 'x', 'bottom': '0', 'top': '1'},
                          {'function': 'sin(x)', 'x': 'x', 'bottom': '0', 'top': 'pi'}],
    'derivative.one': [{'function': 'x^2*sin(x)'}, {'function': 'ln(x)/x'}, {'function': 'exp(2*x)'}],
    'diffequation.one': [{'solve': "y'' + y = 0"}, {'solve': "y' = y"}, {'solve': "y' + 2*y = x"}],
    'equation.one': [{'solve': 'x^2 - 5*x + 6 = 0'}, {'solve': 'x^3 = 8'}],
    'equation.many': [[{'solve': 'x + y = 3'}, {'solve': 'x - y = 1'}],
                      [{'solve': 'x + y + z = 6'}, {'solve': 'x - y = 0'}, {'solve': 'z = 2*x'}]],
    'complex.function': [{'function': '(1+i)^2'}, {'function': '(3+4*i)/(1-2*i)'}],
    'inequation.one': [{'solve': 'x^2 - 4 > 0'}, {'solve': '2*x + 1 <= 5'}],
    'series.sumof': [{'function': '1/n^2', 'x': 'n', 'bottom': '1', 'top': 'oo'},
                     {'function': 'n^2', 'x': 'n', 'bottom': '1', 'top': '10'}],
    'funcgraphs.xy': [{'function': 'sin(x)'}, {'function': 'x^2 - 2*x'}],
    'series.taylor': [{'function': 'exp(x)', 'x': 'x', 'x0': '0', 'n': '5'},
                      {'function': 'sin(x)', 'x': 'x', 'x0': '0', 'n': '7'}],
    'series.fourier': [{'function': 'x', 'x': 'x', 'a': '-pi', 'b': 'pi'},
                       {'function': 'x^2', 'x': 'x', 'a': '-pi', 'b': 'pi'}],
    'funcgraphs.polar': [{'function': '1 + cos(x)'}, {'function': 'sin(3*x)'}],
    'funcgraphs.parameter': [{'x': 'cos(t)', 'y': 'sin(t)'}, {'x': 'cos(3*t)', 'y': 'sin(2*t)'}],
    'mathlog.logic': [{'expr': 'a & (b | ~a)'}, {'expr': '(a | b) & (c | d) & ~(a & d)'}],
}


def example_value(text):
    try:
        if "'" in text:
            read, names, _ = diff_names(text, sp.Symbol('x'))
            e = relation(read, extra=names)
        else:
            e = relation(text)
        shown = sp.pretty(e, use_unicode=True)
    except InputError:
        shown = text
    return {'pretty': shown if '\n' not in shown else text, 'pprint': text}


def example(e):
    if isinstance(e, list):
        return [example(row) for row in e]
    return {k: example_value(v) for k, v in e.items()}


# ---------- state ----------

INPUTS = {}
SESSIONS = {}
LOCK = threading.Lock()


def results(input_id):
    entry = INPUTS[input_id]
    with entry['lock']:
        if 'pods' not in entry:
            try:
                pods = compute(entry['pod'], prepare(entry['pod'], entry['data'], entry['tr']))
                entry['pods'] = dict(zip(entry['pod_names'], pods))
            except InputError as e:
                entry['pods'] = str(e)
            except Exception as e:
                entry['pods'] = 'Could not compute this input (%s)' % (str(e) or type(e).__name__)
    return entry['pods']


def run_session(session_id, input_id, pod_name):
    pods = results(input_id)
    with LOCK:
        if isinstance(pods, str):
            SESSIONS[session_id] = {'status': 'error', 'error': pods}
        else:
            SESSIONS[session_id] = {'status': 'ok', 'result': {pod_name: pods[pod_name]}}


def readings(text):
    found = []
    for tr in READINGS:
        try:
            e = relation(text, tr)
        except InputError:
            continue
        if isinstance(e, sp.Eq):
            reading = '%s = %s' % (sp.sstr(e.lhs), sp.sstr(e.rhs))
        else:
            reading = sp.sstr(e)
        reading = reading.replace('**', '^')
        if reading not in [r['pprint'] for r in found]:
            shown = sp.pretty(e, use_unicode=True)
            found.append({'pretty': shown if '\n' not in shown else reading, 'pprint': reading})
    return found


def choices(data):
    """The readings of the first field that needs implicit multiplication or application."""
    for value in data.values():
        if isinstance(value, str):
            try:
                relation(value)
            except InputError:
                found = readings(value)
                if found:
                    return found
    return []


def add_input(q):
    pod_name = q['pod']
    data = json.loads(q['input'])
    conf = json.loads(q.get('conf') or '{}')
    if pod_name not in EXAMPLES and pod_name != 'integral.indefinite':
        return {'status': 'error', 'error': 'Unknown pod ' + pod_name}
    if (pod_name == 'integral.definite' and conf.get('redirector') and isinstance(data, dict)
            and not data.get('bottom') and not data.get('top')):
        return {'status': 'redirector',
                'result': {'base_pod': 'integral.indefinite', 'pods': ['input', 'result'], 'input_data': data}}
    tr = STRICT
    try:
        prepare(pod_name, data, STRICT)
    except InputError:
        try:
            prepare(pod_name, data, READINGS[0])
        except InputError as error:
            return {'status': 'error', 'error': str(error)}
        tr = READINGS[0]
    except (KeyError, TypeError, AttributeError):
        return {'status': 'error', 'error': 'The input is incomplete'}
    input_id = uuid.uuid4().hex
    pod_names = POD_NAMES.get(pod_name, ['input', 'result'])
    INPUTS[input_id] = {'pod': pod_name, 'data': data, 'tr': tr, 'pod_names': pod_names, 'lock': threading.Lock()}
    if tr is not STRICT and conf.get('choicer') and isinstance(data, dict):
        INPUTS[input_id]['choices'] = choices(data)
        return {'status': 'choicer', 'result': {'input_id': input_id}}
    return {'status': 'ok', 'result': {'input_id': input_id, 'pods': pod_names,
                                       'ads': {'show_ads': True, 'use_blurred': True}}}


def create_session(q):
    if q.get('input_id') not in INPUTS or q.get('pod') not in INPUTS[q['input_id']]['pod_names']:
        return {'status': 'error', 'error': 'Unknown input or pod'}
    session_id = uuid.uuid4().hex
    with LOCK:
        SESSIONS[session_id] = {'status': 'progress'}
    threading.Thread(target=run_session, args=(session_id, q['input_id'], q['pod']), daemon=True).start()
    return {'status': 'ok', 'result': {'session_id': session_id}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split('/') if p]
        answer = None
        if parts[:1] == [VERSION] and parts[1:2] == ['krcore-images'] and len(parts) == 3:
            path = os.path.join(IMAGES_DIR, os.path.basename(parts[2]))
            if os.path.exists(path):
                with open(path, 'rb') as f:
                    return self.send(200, f.read(), 'image/png')
        elif parts[:1] == [VERSION] and parts[1:] == ['add', 'input']:
            answer = add_input(q)
        elif parts[:1] == [VERSION] and parts[1:] == ['create', 'session']:
            answer = create_session(q)
        elif parts[:1] == [VERSION_2] and parts[1:2] == ['session'] and len(parts) == 3:
            with LOCK:
                answer = SESSIONS.get(parts[2], {'status': 'error', 'error': 'Unknown session'})
        elif parts[:1] == [VERSION] and parts[1:] == ['get', 'choicer']:
            entry = INPUTS.get(q.get('input_id'), {})
            answer = {'status': 'ok', 'result': entry.get('choices', [])}
        elif parts[:1] == [VERSION] and parts[1:] == ['get', 'examples']:
            answer = {'status': 'ok', 'result': [example(e) for e in EXAMPLES.get(q.get('pod'), [])]}
        if answer is None:
            return self.send(404, b'{"status": "error", "error": "not found"}', 'application/json')
        self.send(200, json.dumps(answer).encode(), 'application/json')

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, tls):
        super().__init__(address, Handler)
        self.tls = tls

    def finish_request(self, request, client_address):
        """Tells TLS apart by its first byte (a handshake record is 0x16) and wraps only those."""
        request.settimeout(30)
        try:
            if request.recv(1, socket.MSG_PEEK) == b'\x16':
                request = self.tls.wrap_socket(request, server_side=True)
                try:
                    self.RequestHandlerClass(request, client_address, self)
                finally:
                    request.close()
                return
        except (OSError, ssl.SSLError):
            return
        self.RequestHandlerClass(request, client_address, self)


def tls_context():
    cert, key, store = (os.path.join(TLS_DIR, n) for n in ('cert.pem', 'key.pem', 'truststore.p12'))
    if not os.path.exists(store):
        os.makedirs(TLS_DIR, exist_ok=True)
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
                        '-keyout', key, '-out', cert, '-subj', '/CN=localhost',
                        '-addext', 'subjectAltName=DNS:localhost,IP:127.0.0.1'], check=True, capture_output=True)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'krapi', '-file', cert,
                        '-keystore', store + '.tmp', '-storetype', 'PKCS12', '-storepass', TRUSTSTORE_PASSWORD],
                       check=True, capture_output=True)
        os.replace(store + '.tmp', store)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


if __name__ == '__main__':
    server = Server((HOST, int(PORT)), tls_context())
    print('KrApi stand-in listening on %s:%s' % (HOST, PORT), flush=True)
    server.serve_forever()
