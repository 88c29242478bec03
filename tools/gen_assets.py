#!/usr/bin/env python3
"""Writes the sample data set into src/main/assets: the page data (def, map, byte, page), the
dialog strings (aloc), the map points (files/map0), the news (files/news), placeholder art and a
short silent track. Rerun from the repository root: python3 tools/gen_assets.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')


def short(v): return struct.pack('>h', v)
def byte(v): return struct.pack('>b', v)
def integer(v): return struct.pack('>i', v)
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b
def xstr(s): b = s.encode('utf-8'); return short(len(b)) + bytes(c ^ 0xAA for c in b)
def u24(rgb): return bytes([rgb & 0xFF, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF])


def layer(elements):
    """elements: (id, anchor, kind, x, y, scaleMode)"""
    out = short(len(elements))
    for i, a, k, x, y, m in elements:
        out += short(i) + byte(a) + byte(k) + short(x) + short(y) + byte(m)
    return out


def style(layer_=(), ops=None, scale=None, anchor=None, min_width=None, width_px=None,
          width_align=None, hint=None, min_height=None, margins=(0, 0, 0, 0), pads=(0, 0, 0, 0),
          text=None, outline=None, bg=None, outline_sel=None, bg_sel=None, text_sel=None,
          full=False, focusable=False, centered=False, tags=None, overlay=None,
          size=0, bold=False, align=0):
    """One item style record: seven flag bytes, the fields in bit order, the layout byte."""
    f = [0] * 7
    body = b''
    f[0] |= 1; body += layer(layer_)
    if ops is not None:
        f[0] |= 2; body += short(len(ops)) + b''.join(integer(v) for v in ops)
    if scale is not None: f[0] |= 8; body += byte(scale)
    if anchor is not None: f[0] |= 0x10; body += byte(anchor)
    if min_width is not None: f[0] |= 0x80; body += short(min_width)
    if width_px is not None: f[1] |= 2; body += short(width_px)
    if width_align is not None: f[1] |= 0x10; body += byte(width_align)
    if hint is not None: f[1] |= 0x40; body += xstr(hint)
    if min_height is not None: f[2] |= 0x20; body += short(min_height)
    ml, mr, mt, mb = margins
    if ml: f[2] |= 0x40; body += byte(ml)
    if mr: f[2] |= 0x80; body += byte(mr)
    if mt: f[3] |= 1; body += byte(mt)
    if mb: f[3] |= 2; body += byte(mb)
    for bit, v in zip((4, 8, 0x10, 0x20), pads):
        if v: f[3] |= bit; body += byte(v)
    if text is not None: f[3] |= 0x40; body += u24(text)
    if outline is not None: f[4] |= 8; body += u24(outline)
    if bg is not None: f[4] |= 0x10; body += u24(bg)
    if outline_sel is not None: f[4] |= 0x20; body += u24(outline_sel)
    if bg_sel is not None: f[4] |= 0x40; body += u24(bg_sel)
    if text_sel is not None: f[4] |= 0x80; body += u24(text_sel)
    if full: f[5] |= 8
    if focusable: f[5] |= 0x20
    if centered: f[5] |= 0x40
    if tags is not None: f[6] |= 0x10; body += xstr(tags)
    if overlay is not None: f[6] |= 0x20; body += byte(overlay)
    body += byte(size | (4 if bold else 0) | (align << 5))
    return bytes(f) + body


def descriptor(restored=False, map_screen=False, page=0xFFFFFF):
    return (layer([]) + byte(0) + short(-7) + short(-1) + short(-1) + byte(0) + u24(page)
            + u24(0x666666) + byte(1 if restored else 0) + byte(1) + byte(1 if map_screen else 0))


class Byte:
    def __init__(self): self.data = b''
    def add(self, record):
        pos = len(self.data); self.data += record; return pos


BYTE = Byte()
D_NORMAL = BYTE.add(descriptor())
D_KEEP = BYTE.add(descriptor(restored=True))
D_MAP = BYTE.add(descriptor(map_screen=True))
BLUE, WHITE, BLACK, GREY = 0x1F4E8C, 0xFFFFFF, 0x000000, 0xE6E6E6
S_TOP = BYTE.add(style(bg=BLUE, text=WHITE, bold=True, size=1, full=True, pads=(8, 8, 8, 8)))
S_BAR = BYTE.add(style(bg=BLUE, text=WHITE, pads=(6, 6, 6, 6), focusable=True))
S_TEXT = BYTE.add(style(pads=(8, 8, 4, 4), text=BLACK, full=True))
S_LINK = BYTE.add(style(focusable=True, full=True, pads=(10, 10, 9, 9), margins=(6, 6, 3, 3),
                        text=BLUE, bg=GREY, outline=0xBBBBBB, bg_sel=BLUE, text_sel=WHITE,
                        outline_sel=0x0B2E5C))
S_IMAGE = BYTE.add(style(layer_=[(0, 11, 0, 0, 0, 0)], min_height=56, full=True))
S_CHOICE = BYTE.add(style(layer_=[(3, 6, 80, -8, 0, 0), (4, 6, 81, -8, 0, 0)], focusable=True,
                          full=True, pads=(10, 30, 9, 9), margins=(6, 6, 3, 3), text=BLACK,
                          bg=GREY, bg_sel=0xC9D8EE))
S_AUDIO = BYTE.add(style(layer_=[(5, 6, 81, -8, 0, 0), (6, 6, 82, -8, 0, 0)], focusable=True,
                         full=True, pads=(10, 30, 9, 9), margins=(6, 6, 3, 3), text=BLUE,
                         bg=GREY, bg_sel=BLUE, text_sel=WHITE))
S_CELLS = [BYTE.add(style(focusable=True, centered=True, align=1, full=True, scale=33,
                          anchor=a, pads=(4, 4, 9, 9), margins=(2, 2, 3, 3), text=BLUE, bg=GREY,
                          bg_sel=BLUE, text_sel=WHITE)) for a in (0, 33, 67)]
S_ROWEND = BYTE.add(style(pads=(0, 0, 0, 0)))
S_NEWS = BYTE.add(style(hint='_SYS_NEWS', bg=0xDDE6F2, text=BLUE, bold=True, full=True,
                        pads=(8, 8, 6, 6)))
S_HEAD = BYTE.add(style(bg=0xDDE6F2, text=BLUE, bold=True, full=True, pads=(8, 8, 6, 6)))
S_NOTE = BYTE.add(style(pads=(8, 8, 4, 4), text=0x8C1F1F, full=True))
S_MAP = BYTE.add(style(full=True, outline=0x333333))
S_MAPTITLE = BYTE.add(style(layer_=[(-1, 1, 0, 0, 0, 0), (-1, 1, 0, 0, 0, 0)], bg=0x222222,
                            text=WHITE, full=True, pads=(6, 6, 4, 4), focusable=True))
S_TEL = BYTE.add(style(overlay=1, full=True, pads=(8, 8, 6, 6), text=0x1F6B2E, bg_sel=0x1F6B2E,
                       text_sel=WHITE))
S_WEB = BYTE.add(style(overlay=2, full=True, pads=(8, 8, 6, 6), text=0x1F6B2E, bg_sel=0x1F6B2E,
                       text_sel=WHITE))
S_MAIL = BYTE.add(style(overlay=3, full=True, pads=(8, 8, 6, 6), text=0x1F6B2E,
                        bg_sel=0x1F6B2E, text_sel=WHITE))
S_NEAR = BYTE.add(style(tags='GPS|10006000|50008000', pads=(8, 8, 4, 4), text=BLACK, full=True))
S_HALF = BYTE.add(style(layer_=[(7, 1, 0, 0, 0, 0)], min_width=16, min_height=12))
S_GRID = BYTE.add(style(layer_=[(1, 1, 0, 0, 0, 0)] * 9, min_width=64, tags='IC|4|12|12'))

MAP_PARAMS = ('0|600|800|01336699|n|y|10006000|50008000|'
              '0|0|10000000|50016000|600|800|10012000|50000000|50|200|50|200')


def item(kind_code, style_pos, kind=None, title=None, caption=None, params=None, text=None,
         hidden=False, cond=None, table=None):
    mask, body = 0, b''
    if table is not None: mask |= 1; body += byte(table)
    if kind is not None: mask |= 2; body += short(kind)
    if title is not None: mask |= 4; body += xstr(title)
    if caption is not None: mask |= 8; body += xstr(caption)
    if params is not None: mask |= 0x10; body += xstr(params)
    if text is not None: mask |= 0x20; body += xstr(text)
    if hidden: mask |= 0x40
    if cond is not None: mask |= 0x100; body += xstr(cond)
    return short(mask) + body + byte(kind_code) + integer(style_pos)


def bars(title, header_kind=None, header_caption=None):
    """Top bar (2), header (3) and back bar (4), which every page needs."""
    return [item(2, S_TOP, text=title, table=0),
            item(3, S_BAR, kind=header_kind, caption=header_caption, text='Menu'),
            item(4, S_BAR, kind=-7, text='Back')]


def text(t, **kw): return item(1, S_TEXT, kind=-1, text=t, **kw)
def link(t, kind, caption=None, params=None, **kw):
    return item(1, S_LINK, kind=kind, caption=caption, params=params, text=t, **kw)


BAR_HOME = ('_G=1:Two:goto,_A=demo:Sound:play,_W=http;//example.com/:Web:globe,'
            '_C=+420123456789:Call:call,_E=info@example.com:Mail:email,'
            '_Z:main,_q=0:Home:home,_q=9:Long:goto')
BAR_MAP = 'GOTO:Open:goto,NAVI:Navigate,MYPOS:Me,SELPOI:Selection'
MENU = ('_G=1:Page two,_G=9:Long page,_W=http;//example.com/menu:Website,_M=PARK|3:The park,'
        '_S=3|0|y|10003000|50012000|1|-|1|N|Y|Y|-:My point,_H=1:Page two once,'
        '_N=10.006;50.008:Navigate')

PAGES = [
    (D_NORMAL, bars('\\$ - Home', -49, BAR_HOME) + [
        text('Welcome to the sample. |~MB1F4E8C~Bold blue text| follows plain text.'),
        text('$$hello'),
        text('English text.', cond='2'),
        text('Deutscher Text.', cond='3'),
        item(1, S_IMAGE, kind=-1),
        link('Page two', 1),
        link('Input fields', 2),
        link('Raster map', -54, caption='3'),
        link('External map', -53, caption='3'),
        link('Choices', 4),
        link('Actions', 5),
        link('News', 6),
        link('Search', 7),
        link('Settings', 8),
        link('Long page', 9),
        link('Open menu', -49, caption=MENU),
        link('Exit', -8),
    ]),
    (D_NORMAL, bars('Page two') + [
        text('The second page. Press Back to return.'),
        link('Long page', 9),
        item(1, S_HALF, kind=-1, title='half'),
        item(1, S_GRID, kind=-1, title='grid'),
    ]),
    (D_KEEP, bars('Input fields') + [
        text('Tap a field to change it.'),
        link('Anna', -12, caption='name', params='T|Your name|Name|OK|20', title='name'),
        link('42', -12, caption='age', params='N|Your age|Age|OK|3'),
        link('+420123456789', -12, caption='phone', params='P|Your phone|Phone|OK|15'),
        link('secret', -12, caption='pin', params='H|Password|Password|OK|8'),
        link('24.12.2026', -12, caption='day', params='Q|Date|Date|OK'),
        link('18:30', -12, caption='time', params='W|Time|Time|OK'),
    ]),
    (D_MAP, bars('Map', -49, BAR_MAP) + [
        item(1, S_MAPTITLE, kind=-46, title='MAP_TITLE', text='-', hidden=True),
        item(1, S_MAP, kind=-17, title='MAP_MAP', caption='1|2', params=MAP_PARAMS),
    ]),
    (D_KEEP, bars('Choices') + [
        item(1, S_CHOICE, kind=-20, caption='sound', params='on|off', text='Sound'),
        item(1, S_CHOICE, kind=-40, caption='size', params='small', text='Small'),
        item(1, S_CHOICE, kind=-41, caption='size', params='large', text='Large'),
        item(1, S_CHOICE, kind=-83, caption='level', text='Level (four states)'),
        item(1, S_CHOICE, kind=-40, caption='lang', params='lang:de', text='Deutsch (this run)'),
        item(1, S_CHOICE, kind=-40, caption='lang', params='lang:en', text='English (this run)'),
        link('Open the address built from the choices', -11,
             caption='http://example.com/?sound={sound}&size={size}&level={level}'
                     '&lang={VAR:lang}&all={FFDATA}'),
    ]),
    (D_NORMAL, bars('Actions') + [
        link('Call us', -14, caption='+420123456789'),
        link('Website', -11, caption='http://example.com/info'),
        link('Write an e-mail', -11, caption='mailto:info@example.com'),
        link('Send an SMS', -10, caption='+420111222333|Hello from the sample'),
        link('Send an SMS, then page two', -19, caption='1|+420111222333|Order sent'),
        link('Share', -52, caption='Share with|Sample|A text to share'),
        link('Navigate to the museum', -48, caption='10.006,50.008'),
        item(1, S_AUDIO, kind=-51, caption='demo', text='Sound nn:nn / nn:nn'),
        item(1, S_TEL, text='+420 555 666 777'),
        item(1, S_WEB, text='example.org/about'),
        item(1, S_WEB, text='https://example.net/secure'),
        item(1, S_MAIL, text='team@example.com'),
        item(1, S_NEAR, text='Museum: n.nnkm away'),
    ]),
    (D_NORMAL, bars('News') + [
        item(1, S_NEWS, title='news_title', caption='News', params='main', text='News'),
        item(1, S_NOTE, title='news_update', text='Updated DD.MM.YYYY', hidden=True),
        item(1, S_LINK, title='news_category', hidden=True),
        item(1, S_LINK, title='news_stitle', hidden=True),
        item(1, S_TEXT, title='news_idate', hidden=True),
        item(1, S_HEAD, title='news_ititle', hidden=True),
        item(1, S_TEXT, title='news_itext', hidden=True),
        item(1, S_LINK, title='news_ibutton', hidden=True),
        item(1, S_NOTE, title='news_notfound', text='No news found.', hidden=True),
        item(1, S_LINK, title='news_dl_button', kind=-39, caption='http://localhost:18765/news',
             text='Download news'),
        item(1, S_NOTE, title='news_dl_progress', text='Downloading...', hidden=True),
        item(1, S_NOTE, title='news_dl_err_con', text='Connection error.', hidden=True),
        item(1, S_NOTE, title='news_dl_err_dat', text='Data error.', hidden=True),
        item(1, S_NOTE, title='news_dl_empty', text='No news today.', hidden=True),
    ]),
    (D_NORMAL, bars('Search') + [
        text('Find a place by what it serves.', title='box'),
        link('pizza', -12, title='query', caption='query', params='T|Search|Dish|OK|20'),
        link('Search', -35, caption='dish|res_tpl|progress|error|noresult|box|e|0|c|$tquery',
             params='Type three letters or more|Type three letters or more|Nothing found'),
        text('Searching', title='progress', hidden=True),
        text('-', title='error', hidden=True),
        text('-', title='noresult', hidden=True),
        item(1, S_LINK, title='res_tpl', hidden=True),
    ]),
    (D_NORMAL, bars('Settings') + [
        link('English', -18, caption='en|0'),
        link('Deutsch', -18, caption='de|0'),
        link('Large font', -31, caption='1|8'),
        link('Normal font', -31, caption='0|8'),
        link('Start on this page', -5, caption='8|8'),
        link('Start on the home page', -5, caption='0|0'),
        link('Page two without its header', -36, caption='1'),
        link('Back to the language and font of this page', -33),
    ]),
    (D_NORMAL, bars('Long page') + [
        item(1, S_CELLS[0], kind=1, text='One'),
        item(1, S_CELLS[1], kind=4, text='Two'),
        item(1, S_CELLS[2], kind=5, text='Three'),
        item(1, S_ROWEND, kind=-1),
    ] + [text('Line %d of a long page that scrolls.' % n) if n % 5 else link('Link %d' % n, 1)
         for n in range(1, 41)]),
    (D_NORMAL, bars('Pizza Roma') + [
        item(1, S_TEXT, title='dish', params='pizza~italian', text='Pizza Roma'),
        text('Wood-fired pizza in the old town.'),
    ]),
    (D_NORMAL, bars('Noodle Bar') + [
        item(1, S_TEXT, title='dish', params='noodles~asian', text='Noodle Bar'),
        text('Hand-pulled noodles by the station.'),
    ]),
]

# image table: (slot, type, w, h); entry = position
IMAGES = [(0, 1, 64, 48), (1, 1, 12, 12), (2, 1, 12, 12), (3, 1, 16, 16), (4, 1, 16, 16),
          (5, 1, 16, 16), (6, 1, 16, 16), (7, 3, 32, 24)]


def build_def():
    head = short(len(IMAGES))
    head += byte(1) + xstr('Sample')
    head += byte(0)
    head += short(-1) + integer(0xFFFFFF) + byte(0)
    head += utf('Athene Platform 5.0') + utf('Copyright (c) 2009 - 2011 Example Studio s.r.o.')
    head += b''.join(byte(0) for _ in IMAGES)
    head += short(len(IMAGES))
    for slot, typ, w, h in IMAGES:
        head += short(slot) + byte(typ) + short(w) + short(h) + short(0) + short(0)
    # start page, language page, intro page, home page, four unused start pages, page count
    head += short(0) + short(8) + short(-1) + short(-1) + short(-1) * 4 + short(len(PAGES))
    head += xstr('en')
    data, offsets = head, []
    for desc, items in PAGES:
        offsets.append(len(data))
        data += integer(desc) + integer(len(items)) + b''.join(items)
    index = b''.join(short(i) + integer(o) for i, o in enumerate(offsets))
    return data, index


def png(w, h, pixel):
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgba(c, a=255): return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)
def solid(w, h, c): return png(w, h, lambda x, y: rgba(c))
def disc(w, h, c):
    r = min(w, h) / 2.0
    return png(w, h, lambda x, y: rgba(c) if (x + .5 - w / 2) ** 2 + (y + .5 - h / 2) ** 2 <= r * r
               else (0, 0, 0, 0))
def pin(w, h, c):
    return png(w, h, lambda x, y: rgba(c) if abs(x + .5 - w / 2) <= (w / 2) * (1 - y / h) + 1
               else (0, 0, 0, 0))


def silent_mp3(seconds=2):
    # MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono frames whose side info is all zero: silence
    frame = b'\xff\xfb\x90\xc4' + bytes(417 - 4)
    return frame * int(seconds * 44100 / 1152)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def main():
    data, index = build_def()
    write('def', data)
    write('map', index)
    write('byte', BYTE.data)
    write('page', xstr('en-hello~Hello from the page dictionary.~'
                       'de-hello~Hallo aus dem Wörterbuch.~&greeting~en-hello'))
    write('aloc', '\n'.join([
        'def-yes:Yes', 'def-no:No', 'def-web:Open NNNN?', 'def-call:Call NNNN?',
        'def-sms:Send this SMS?', 'def-list:Contacts', 'def-webs:Links', 'def-contacts:Contacts',
        'def-navi:Navigate there', 'def-walk:On foot', 'def-car:By car',
        'def-navi-error:No navigation app found', 'def-s-gps-on:GPS on',
        'def-s-gps-enable:Please turn GPS on', 'def-s-gps-err:GPS error', 'def-s-gps-off:',
        'de-yes:Ja', 'de-no:Nein', 'de-web:NNNN öffnen?', 'de-call:NNNN anrufen?', '']).encode())
    write('files/map0', b''.join(xstr(r) for r in [
        'p|en|0|CAFE|y|10003000|50012000|Cafe Central|1',
        'p|en|1|MUSEUM|y|10006000|50008000|Town Museum|10',
        'p|en|1|PARK|y|10009000|50004000|City Park|-1',
        'p|de|0|KIRCHE|y|10004000|50006000|Kirche|1',
        't|-1|CC2222|y|10003000|50012000|10006000|50008000|10009000|50004000']))
    write('files/news', b''.join(xstr(r) for r in [
        'q~15~12~2026',
        'c~en~main~Town~20200101~20991231',
        'ii~main~en~~20200101~20991231~16.12.2026~Market day~Fresh fruit on the square.|'
        '_WEB#Market website#http://example.com/market|_CALL#Call the market#+420123456789',
        'ix~main~en~~20200101~20991231~14.12.2026~Road works~The bridge is closed this week.|'
        '_EMAIL#Write to the town#town@example.com',
        'ii~main~en~Town~20200101~20991231~10.12.2026~Concert~Tonight at eight in the hall.|'
        '_SMS#Book a seat#+420111222333#Two seats please',
        'ii~main~de~~20200101~20991231~16.12.2026~Markttag~Frisches Obst.']))
    write('i/0', png(64, 48, lambda x, y: rgba(0x3C8D2F if y > 30 else 0x7FB7E6)))
    write('i/1', disc(12, 12, 0xD9822B))
    write('i/2', disc(12, 12, 0x7B3FA0))
    write('i/3', solid(16, 16, 0xAAAAAA))
    write('i/4', solid(16, 16, 0x2E9E44))
    write('i/5', disc(16, 16, 0x2E9E44))
    write('i/6', solid(16, 16, 0xC0392B))
    write('i/7', png(32, 24, lambda x, y: rgba(0x8E44AD if x < 16 and y < 12 else 0xF39C12)))
    write('ti/ma', pin(24, 32, 0xC0392B))
    write('ti/mn', pin(24, 32, 0x2C6FBF))
    write('ti/gps', disc(16, 16, 0x1ABC9C))
    write('ti/here', pin(16, 20, 0xE67E22))
    write('ti/10', disc(10, 10, 0x1ABC9C))
    for c in range(4):
        for r in range(5):
            shade = 0xD8E8C8 if (c + r) % 2 else 0xC4DCB0
            write('maps/0_%dx%d.png' % (c, r), solid(200, 200, shade))
    write('and/panel.png', png(64, 60, lambda x, y: rgba(0x2B2B2B if y else 0x555555)))
    write('and/arrow_left.png', png(12, 20, lambda x, y: rgba(WHITE) if x >= abs(y - 10) else (0, 0, 0, 0)))
    write('and/arrow_right.png', png(12, 20, lambda x, y: rgba(WHITE) if 11 - x >= abs(y - 10) else (0, 0, 0, 0)))
    icons = {'goto': 0x27AE60, 'gps': 0xE67E22, 'home': 0x2980B9, 'map': 0x8E44AD,
             'play': 0x16A085, 'stop': 0xC0392B, 'globe': 0x3498DB, 'call': 0x2ECC71,
             'email': 0xF1C40F}
    for name, colour in icons.items():
        for size in (32, 48):
            write('and/%d_%sa.png' % (size, name), disc(size, size, colour))
            write('and/%d_%sn.png' % (size, name), disc(size, size, 0x7F7F7F))
    write('audio/en_demo.mp3', silent_mp3())


if __name__ == '__main__':
    main()
