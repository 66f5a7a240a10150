// Stand-in for the app's backend, which cannot be had: answers every request("Controller/action")
// the app makes, from data.json plus state kept in memory (users, SMS codes, favourites, zan,
// votes, play log, credit, uploads, orders). Node 20, built-in modules only.
//   POST /<Controller>/<action>  form fields (urlencoded) or multipart with a part "file";
//        controller and action matched case-insensitively; reply 200 {"data": {...}}, 404 if unknown.
//   GET /static/<name>   images (.png: solid squares made here), audio (.wav: tones made here,
//        as long as the chapter or work says), video (.mp4: an empty container, nothing decodes it).
//   GET /uploads/<name>  files the app uploaded (kept in memory).
//   SMS codes are printed on the console ("SMS code for <phone>: <code>") instead of sent.
//   Orders stay unpaid: no payment provider runs here, and the paid checks answer unpaid.
//   WeChat's sign-in cannot be had: login/wxlogin takes the code as the WeChat account (a new
//        code makes a user, the same code again gives that user; an empty code is refused).
// Test-only routes, never called by the app:
//   POST /__test__/pay  orderId=<id>, or userId=<id> with avId|aId|type (VIP): marks that order paid.
//   GET  /__test__/sms?phone=<phone>  the last SMS code printed for the phone.
// Listens on 127.0.0.1:18080 (env PORT); if the port is taken it says so and exits 0.
const http = require('http'), fs = require('fs'), path = require('path'), zlib = require('zlib'), crypto = require('crypto');
const { URL, URLSearchParams } = require('url');

const D = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const PORT = +process.env.PORT || 18080, BASE = `http://127.0.0.1:${PORT}`;
const url = n => !n ? '' : /^https?:/.test(n) ? n : BASE + (n[0] == '/' ? n : '/static/' + n);

// ---- time and paging ----
const pad = n => String(n).padStart(2, '0');
const now = (d = new Date()) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const today = (ms = 0) => now(new Date(Date.now() + ms)).slice(0, 10);
const mmss = s => pad(Math.floor(s / 60)) + ':' + pad(s % 60);
const hms = s => pad(Math.floor(s / 3600)) + ':' + mmss(s % 3600);
const page = (list, p, size = 10) => { const n = +p.pageSize || size, k = Math.max(1, +p.page || 1); return list.slice((k - 1) * n, k * n); };
const fail = info => ({ msg: 'error', status: 'error', info });
const LOGIN = fail('请先登录');

// ---- data ----
const AL = {}, CH = {}, W = {}, RD = {}, ACT = {};
D.writers.forEach(w => W[w.id] = w);
D.readers.forEach(r => RD[r.id] = r);
D.activities.forEach(a => ACT[a.id] = a);
const media = {};   // generated file name -> seconds
D.albums.forEach(a => {
    AL[a.aid] = a; a.comments = [];
    a.chapters.forEach(c => {
        CH[c.id] = c; c.album = a; c.plays = Math.round(a.click / a.chapters.length);
        c.file = `ch${c.id}.${c.format == '4' ? 'mp4' : 'wav'}`; media[c.file] = c.duration;
    });
});
D.follows.forEach(f => media[f.file] = f.duration);
D.activities.forEach(a => a.accompany.forEach(x => media[x.src] = 60));
const users = new Map();
const addUser = u => users.set(u.userId, Object.assign(u, { favs: [], zans: [], search: [], plays: [], creditLog: [], sign: null, online: '', shareDays: [], shareGot: false, read: [], cleared: [], votes: {} }));
D.users.forEach(u => { addUser(u); u.creditLog.push({ number: u.credit, title: '注册奖励', add_time: '2024-01-01 00:00:00' }); });
const U = p => users.get(p.userId || '');
const newUser = f => {
    const id = String(Math.max(...[...users.keys()].map(Number)) + 1);
    addUser(Object.assign({ userId: id, real_name: '', job: '', sex: 0, birthday: '', cityarea: 0, headimgurl: '', credit: 0, vip_until: '', is_send: 0, albums: [] }, f));
    return id;
};
const orders = D.orders.map(o => Object.assign(o, { sn: 'XH2024' + o.id, add_time: o.pay_time }));
let seq = 2000;
const codes = new Map(), auth = new Map(), uploads = new Map();

const isVip = u => !!u && u.vip_until >= today();
const paid = (u, kind, ref) => !!u && orders.some(o => o.userId == u.userId && o.kind == kind && o.ref == ref && o.pay_time);
const ownsAlbum = (u, a) => +a.price == 0 || isVip(u) || !!u && (u.albums.includes(a.aid) || paid(u, 'album', a.aid));
const canPlay = (u, c) => ownsAlbum(u, c.album) || +c.price == 0 || paid(u, 'chapter', c.id);
const fav = (u, type, ref) => u && u.favs.find(f => f.type == type && f.ref == ref);
const addCredit = (u, n, title) => { u.credit += n; u.creditLog.push({ number: n, title, add_time: now() }); };
const ymd = s => { const [y, m, d] = (s || '').split('-').map(Number); return y ? new Date(y, m - 1, d) : new Date(); };
function extendVip(u, months, days) {
    const d = isVip(u) ? ymd(u.vip_until) : new Date();
    d.setMonth(d.getMonth() + months); d.setDate(d.getDate() + days);
    u.vip_until = now(d).slice(0, 10);
}
function sendCode(phone) {
    const code = String(crypto.randomInt(100000, 1000000));
    codes.set(phone, { code, t: Date.now() });
    console.log(`SMS code for ${phone}: ${code}`);
    return { msg: 'ok', info: '验证码已发送' };
}
function checkCode(phone, code) {
    const c = codes.get(phone);
    if (!c || c.code !== code || Date.now() - c.t > 600000) return false;
    codes.delete(phone); return true;
}
const isMobile = s => /^1\d{10}$/.test(s || '');
const byPhone = ph => [...users.values()].find(u => u.phone == ph);

// ---- reply items ----
const share = (title, desc, img, link) => ({ url: link || 'https://app.example/', title: title || D.config.SHARE_TITLE, desc: desc || D.config.SHARE_DES, img: url(img || 'logo.png') });
const albumShare = a => share(a.title, a.type + ' · ' + a.crowd, a.cover, 'https://webapp.example/App/Webview/albuminfo/id/' + a.aid);
const albumItem = a => ({ aid: a.aid, al_title: a.title, al_price: a.price, click_num: String(a.click), cover_image: url(a.cover), al_theme: a.theme,
    al_author: W[a.writer].name, reader_name: RD[a.reader].name, al_type: a.type, al_play: a.play, al_reader: RD[a.reader].name, al_crowd: a.crowd });
const avItem = c => ({ av_id: c.id, aid: c.album.aid, av_format: c.format, av_title: c.title, av_author: W[c.album.writer].name, al_title: c.album.title,
    av_duration: mmss(c.duration), av_price: c.price, play_num: String(c.plays), av_thumbnails: url(c.album.cover) });
const chapter = (c, u) => ({ av_id: c.id, aid: c.album.aid, av_title: c.title, av_format: c.format, av_thumbnails: url(c.album.cover), audio_image: url(c.album.cover),
    av_audio_video_path: url(c.file), lrc_type: c.lrc.length ? 1 : 2, is_follow: c.follow, isCanPlay: canPlay(u, c), pay_price: +c.price, av_price: c.price,
    av_duration: c.duration, isCollect: fav(u, 'av', c.id) ? 1 : 0, freeTime: c.album.freeTime, play_num: String(c.plays),
    subTitle: c.lrc.map((l, i) => ({ title: l[1], beginTime: l[0], endTime: i + 1 < c.lrc.length ? c.lrc[i + 1][0] : 0 })) });
const DISPLAY = { 1: '审核中', 2: '已通过', 3: '未通过' };
const followItem = (f, u) => ({ followId: f.followId, avTitle: CH[f.avId].title, endTime: hms(f.duration), image: url(AL[f.albumId].cover), readNum: String(f.readNum),
    zanNum: String(f.zan.length), isZan: !!u && f.zan.includes(u.userId), reason: f.reason, display: DISPLAY[f.isDisplay], isDisplay: f.isDisplay,
    fileUrl: url(f.file), duration: f.duration });
const banners = key => D.banners.map(b => ({ src: url(b.src), [key]: b.param }));
const rowAlbum = a => ({ av_id: a.aid, al_id: a.aid, name: a.title, author: W[a.writer].name, av_num: String(a.chapters.length), img: url(a.cover), price: a.price });
const rowAv = c => ({ av_id: c.id, al_id: c.album.aid, av_format: c.format, name: c.title, img: url(c.album.cover), play_num: String(c.plays), av_duration: mmss(c.duration), price: c.price, al_title: c.album.title });

// Home sections: [reply key, page param, slots]; each serves one page and names the next one.
const SECT = { new: ['newRecommend', 'newPage', 3], album: ['albumRecommend', 'albumPage', 5], hot: ['hotRecommend', 'hotPage', 3],
    writer: ['writerRecommend', 'writerPage', 4], audio: ['audioRecommend', 'audioPage', 4], like: ['randRecommend', 'linkInfoPage', 4] };
function recommend(type, pg) {
    const rec = a => ({ cover_image: url(a.cover), cover_image1: url(a.cover), title: a.title, author: W[a.writer].name, pid: a.aid });
    const person = x => ({ cover_image: url(x.image), title: x.name, pid: x.id });
    const hash = s => crypto.createHash('md5').update(s).digest()[0];
    const list = type == 'writer' ? D.writers.map(person) : type == 'audio' ? D.readers.map(person)
        : (type == 'new' ? [...D.albums].reverse() : type == 'hot' ? [...D.albums].sort((a, b) => b.click - a.click)
            : type == 'like' ? [...D.albums].sort((a, b) => hash(a.aid + today()) - hash(b.aid + today())) : D.albums).map(rec);
    const n = SECT[type][2], pages = Math.ceil(list.length / n), k = +pg > 0 && +pg <= pages ? +pg : 1;
    return [list.slice((k - 1) * n, k * n), String(k % pages + 1)];
}
function catPath(id, list = D.categories, trail = []) {
    for (const c of list) {
        const t = [...trail, c];
        if (String(c.id) == id) return t;
        const r = c.children && catPath(id, c.children, t);
        if (r) return r;
    }
}
const catIds = c => [c.id, ...(c.children || []).flatMap(catIds)];

// ---- orders: created unpaid; pay() is reached only from the test route ----
function order(u, kind, ref, price, name) {
    const o = { id: String(++seq), sn: 'XH' + Date.now() + seq, userId: u.userId, kind, ref, price, name, pay_time: '', add_time: now() };
    orders.push(o); return o;
}
function payParam(o, way) {
    if (way == '1') return `out_trade_no=${o.sn}&total_amount=${o.price}`;   // unsigned: Alipay refuses it
    if (way == '2') return { rspData: '', mCMBJumpUrl: '', mH5Url: '' };
    return { appid: 'YOUR_WECHAT_APP_ID', partnerid: '', prepayid: '', package: 'Sign=WXPay', noncestr: o.sn, timestamp: String(Math.floor(Date.now() / 1000)), sign: '' };
}
function pay(o) {
    if (o.pay_time) return;
    o.pay_time = now();
    const u = users.get(o.userId);
    if (o.kind == 'vip') extendVip(u, { 1: 1, 2: 6, 3: 12 }[o.ref] || 1, 0);
    if (o.kind == 'coupon') grant(u, D.coupons.find(c => c.code == o.ref));
}
function grant(u, c) {
    c.albums.forEach(id => u.albums.includes(id) || u.albums.push(id));
    if (c.vipDays) extendVip(u, 0, c.vipDays);
}
const isPayReply = (p, id, kind) => {
    const o = orders.find(x => x.id == id && x.userId == p.userId && x.kind == kind);
    return o ? { msg: 'ok', isPay: !!o.pay_time } : { msg: 'error', isPay: false, info: '订单不存在' };
};

// ---- uploads ----
let upSeq = 0;
const save = (f, prefix) => { const n = `${prefix}${++upSeq}${path.extname(f.filename) || '.bin'}`; uploads.set(n, f.data); return '/uploads/' + n; };
const upName = s => { try { return path.basename(new URL(s, BASE).pathname); } catch (e) { return ''; } };
function duration(b) {   // seconds of a WAV or ADTS AAC file, 0 if unknown
    if (b.length > 44 && b.toString('ascii', 0, 4) == 'RIFF') return Math.round((b.length - 44) / b.readUInt32LE(28));
    const R = [96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350];
    let i = 0, frames = 0, rate = 0;
    while (i + 7 <= b.length && b[i] == 0xFF && (b[i + 1] & 0xF6) == 0xF0) {
        const len = ((b[i + 3] & 3) << 11) | (b[i + 4] << 3) | (b[i + 5] >> 5);
        if (!len) break;
        rate = R[(b[i + 2] >> 2) & 15]; i += len; frames++;
    }
    return rate ? Math.round(frames * 1024 / rate) : 0;
}

// ---- routes ----
const R = {
    'home/config': () => ({ config: D.config }),
    'home/version': () => ({ version: D.version.version, androidLink: url(D.version.androidLink) }),
    'home/index': p => {
        const u = U(p), r = { bannerList: banners('param'), course: { img: url(D.course.img), link: D.course.link },
            category: D.categories.map(c => ({ id: String(c.id), name: c.name })), pages: {} };
        for (const t in SECT) { const [list, next] = recommend(t, p[SECT[t][1]]); r[SECT[t][0]] = list; r.pages[SECT[t][1]] = next; }
        if (u && p.doSign == '1' && (!u.sign || u.sign.day != today())) {
            u.sign = { day: today(), n: u.sign && u.sign.day == today(-864e5) ? u.sign.n + 1 : 1 };
            addCredit(u, D.credits.sign, '每日签到');
            r.sign = { num: String(D.credits.sign), day: String(u.sign.n) };
        }
        return r;
    },
    'home/recommend': p => { const [recommend_, next] = recommend(SECT[p.type] ? p.type : 'album', p.page); return { recommend: recommend_, page: next }; },
    'category/index': () => ({ share: share(), category: D.categories }),

    'search/history': p => {
        const u = U(p), n = 6, pages = Math.ceil(D.hotSearch.length / n), k = (Math.max(1, +p.page || 1) - 1) % pages;
        const r = { recommend: D.hotSearch.slice(k * n, k * n + n).map(([title, belong]) => ({ title, belong })) };
        if (u && k == 0 && u.search.length) r.history = u.search;
        return r;
    },
    'search/historyclear': p => { const u = U(p); if (!u) return LOGIN; u.search = []; return { msg: 'ok' }; },
    'search/index': p => {
        const u = U(p), q = (p.search || '').trim(), b = p.belong || '0';
        const hit = a => b == '1' ? [W[a.writer].name, RD[a.reader].name].some(s => s.includes(q)) : b == '2' ? a.crowd.includes(q) : a.title.includes(q);
        const albums = D.albums.filter(hit);
        const list = p.type == '1' ? Object.values(CH).filter(c => albums.includes(c.album) || b == '0' && c.title.includes(q)).map(avItem) : albums.map(albumItem);
        if (u && q && (+p.page || 1) == 1) u.search = [{ title: q, belong: b }, ...u.search.filter(s => s.title != q)].slice(0, 10);
        const r = { share: share('搜索：' + q), albums: page(list, p, 20) };
        if (p.type != '1') r.bannerlist = banners('url');
        return r;
    },

    'login/login': p => {
        const u = [...users.values()].find(x => x.member_name == p.memberName || x.phone == p.memberName);
        return u && u.password === p.memberPwd ? { msg: 'ok', userId: u.userId, info: '登录成功' } : fail('用户名或密码错误');
    },
    'login/regcode': p => !isMobile(p.phone) ? fail('手机格式不正确') : byPhone(p.phone) ? fail('该手机号已注册') : sendCode(p.phone),
    'login/reg': p => {
        const name = (p.memberName || '').trim();
        if (!name) return fail('请输入用户名');
        if ([...users.values()].some(x => x.member_name == name)) return fail('用户名已存在');
        if ((p.password || '').length < 6) return fail('密码小于6位');
        if (!isMobile(p.phone)) return fail('手机格式不正确');
        if (byPhone(p.phone)) return fail('该手机号已注册');
        if (!checkCode(p.phone, p.code)) return fail('验证码不正确');
        return { msg: 'ok', userId: newUser({ member_name: name, password: p.password, phone: p.phone, nickname: name }), info: '注册成功' };
    },
    'login/wxlogin': p => {
        if (!p.code) return fail('微信授权失败');
        const u = [...users.values()].find(x => x.wxCode === p.code);
        return { msg: 'ok', userId: u ? u.userId : newUser({ member_name: 'wx_' + p.code, password: null, phone: '', nickname: '微信用户', wxCode: p.code }), info: '登录成功' };
    },
    'login/pwdcode': p => !isMobile(p.phone) ? fail('手机格式不正确') : !byPhone(p.phone) ? fail('该手机号未注册') : sendCode(p.phone),
    'login/checkcode': p => {
        if (!p.phone || !checkCode(p.phone, p.code)) return fail('验证码不正确');
        const a = crypto.randomBytes(8).toString('hex'); auth.set(p.phone, a);
        return { msg: 'ok', authCode: a };
    },
    'login/changepwd': p => {
        const u = byPhone(p.phone);
        if (!u || !p.authCode || auth.get(p.phone) !== p.authCode) return fail('验证已失效，请重新获取验证码');
        if ((p.password || '').length < 6) return fail('密码小于6位');
        if (p.password !== p.repassword) return fail('两处密码不一致');
        u.password = p.password; auth.delete(p.phone);
        return { msg: 'ok', info: '密码修改成功' };
    },

    'buy/chapter': p => {
        const u = U(p), c = CH[p.avid];
        if (!c) return fail('章节不存在');
        if (p.doPay != '1') return { msg: 'ok', chapter: { av_id: c.id, av_title: c.title, payPrice: c.price } };
        if (!u) return LOGIN;
        if (canPlay(u, c)) return { msg: 'ok', needPay: false, info: '您已可以收听该章节' };
        const o = order(u, 'chapter', c.id, c.price, c.title);
        return { msg: 'ok', needPay: true, chapterId: o.id, payParam: payParam(o, p.payWay) };
    },
    'buy/avispay': p => isPayReply(p, p.chapterId, 'chapter'),
    'buy/album': p => {
        const u = U(p), a = AL[p.aid || p.aId];
        if (!a) return fail('专辑不存在');
        if (p.doPay != '1') return { msg: 'ok', album: { aid: a.aid, al_title: a.title, payPrice: a.price } };
        if (!u) return LOGIN;
        if (ownsAlbum(u, a)) return { msg: 'ok', needPay: false, info: '您已拥有该专辑' };
        const o = order(u, 'album', a.aid, a.price, a.title);
        return { msg: 'ok', needPay: true, albumId: o.id, payParam: payParam(o, p.payWay) };
    },
    'buy/albumispay': p => isPayReply(p, p.albumId || p.orderId, 'album'),
    'buy/dovip': p => {
        const u = U(p), v = D.vip, dis = isVip(u) ? 'dis_' : '', key = { 1: 'month', 2: 'seasons', 3: 'year' }[p.type];
        if (!u) return LOGIN;
        if (!key) return fail('参数错误');
        const o = order(u, 'vip', p.type, v[dis + key], { 1: 'VIP月会员', 2: 'VIP半年度会员', 3: 'VIP年会员' }[p.type]);
        return { msg: 'ok', vipId: o.id, payParam: payParam(o, p.payWay) };
    },
    'buy/vipispay': p => isPayReply(p, p.vipId, 'vip'),

    'chapter/format': p => ({ msg: CH[p.avid] ? CH[p.avid].format : '章节不存在' }),
    'chapter/index': p => {
        const u = U(p); let c = CH[p.avid], a = AL[p.aid];
        if (c) a = c.album; else if (a) c = a.chapters[0];
        if (!c) return fail('章节不存在');
        return { share: albumShare(a), album: { aid: a.aid, al_title: a.title, buyAlbum: ownsAlbum(u, a) }, chapter: chapter(c, U(p)), list: a.chapters.map(x => chapter(x, u)) };
    },
    'chapter/detail': p => { const c = CH[p.avid]; return c ? { chapter: Object.assign(chapter(c, U(p)), { share: albumShare(c.album) }) } : fail('章节不存在'); },
    'chapter/ispay': p => { const c = CH[p.chapterId]; return c ? { msg: 'ok', isPay: canPlay(U(p), c) } : fail('章节不存在'); },
    'chapter/collect': p => {
        const u = U(p), c = CH[p.avid];
        if (!u) return Object.assign({ share: share() }, LOGIN);
        if (!c) return Object.assign({ share: share() }, fail('章节不存在'));
        const f = fav(u, 'av', c.id);
        if (f) u.favs.splice(u.favs.indexOf(f), 1); else u.favs.push({ id: String(++seq), type: 'av', ref: c.id });
        return { msg: 'ok', info: f ? '已取消收藏' : '收藏成功', isCollect: f ? 0 : 1, share: albumShare(c.album) };
    },
    'chapter/playlog': p => {
        const u = U(p), c = CH[p.avid];
        if (!u || !c) return { msg: 'error' };
        c.plays++; u.plays = [c.id, ...u.plays.filter(x => x != c.id)].slice(0, 50);
        return { msg: 'ok' };
    },
    'chapter/onlinetime': p => {
        const u = U(p);
        if (!u) return Object.assign({ action: 'onlinetime' }, LOGIN);
        if (u.online == today()) return { msg: 'ok', info: '', action: 'onlinetime' };
        u.online = today(); addCredit(u, D.credits.online, '在线收听奖励');
        return { msg: 'ok', info: `在线收听奖励${D.credits.online}${D.config.CREDIT_NAME}`, action: 'onlinetime' };
    },
    'chapter/followread': p => {
        const c = CH[p.avid];
        if (!c) return fail('章节不存在');
        return { data: { lrc_type: c.lrc.length ? '1' : '2', subtitle: c.lrc.map(l => ({ title: l[1] })), title: c.title, duration: c.duration } };
    },
    'chapter/followadd': (p, file) => {
        const u = U(p), c = CH[p.avId];
        if (!u) return LOGIN;
        if (!c || !file) return fail(!c ? '章节不存在' : '请上传录音文件');
        // No reviewer runs here, so a work is shown at once.
        D.follows.push({ followId: String(++seq), userId: u.userId, albumId: c.album.aid, avId: c.id, file: save(file, 'follow'),
            duration: +p.duration || duration(file.data), readNum: 0, zan: [], isDisplay: 2, reason: '', add_time: now() });
        return { status: 'success', info: '上传成功' };
    },

    'album/index': p => {
        const path_ = p.cid && p.cid != '0' ? catPath(p.cid) : null, ids = path_ ? catIds(path_[path_.length - 1]) : null;
        const r = { albums: page(D.albums.filter(a => !ids || ids.includes(a.cid)).map(albumItem), p, 20) };
        if ((+p.page || 1) == 1) Object.assign(r, { share: share(), bannerList: banners('param') }, path_ ? { crumbs: path_.map(c => ({ id: String(c.id), name: c.name })) } : {});
        return r;
    },
    'album/author': p => {
        const x = RD[p.id], r = { albums: page(D.albums.filter(a => a.reader == p.id).map(albumItem), p, 20) };
        if ((+p.page || 1) == 1) Object.assign(r, { share: share(x && x.name), reader: { reader_name: x ? x.name : '', reader_image: url(x && x.image), description: x ? x.description : '' } });
        return r;
    },
    'album/writer': p => {
        const x = W[p.id], r = { albums: page(D.albums.filter(a => a.writer == p.id).map(albumItem), p, 20) };
        if ((+p.page || 1) == 1) Object.assign(r, { share: share(x && x.name), writer: { writer_name: x ? x.name : '', writer_image: url(x && x.image), description: x ? x.description : '' } });
        return r;
    },
    'album/ispay': p => { const a = AL[p.albumId]; return a ? { msg: 'ok', isPay: ownsAlbum(U(p), a) } : fail('专辑不存在'); },
    'album/collect': p => {
        const u = U(p), a = AL[p.aid];
        if (!u) return LOGIN;
        if (!a) return fail('专辑不存在');
        const f = fav(u, 'album', a.aid);
        if (f) u.favs.splice(u.favs.indexOf(f), 1); else u.favs.push({ id: String(++seq), type: 'album', ref: a.aid });
        return { msg: 'ok', info: f ? '已取消收藏' : '收藏成功', collectNum: String(a.collect + [...users.values()].filter(x => fav(x, 'album', a.aid)).length) };
    },
    'album/zan': p => {
        const u = U(p), a = AL[p.aid];
        if (!u) return LOGIN;
        if (!a) return fail('专辑不存在');
        if (u.zans.includes(a.aid)) return fail('您已经赞过了');
        u.zans.push(a.aid);
        return { msg: 'ok', zanNum: String(a.zan + [...users.values()].filter(x => x.zans.includes(a.aid)).length) };
    },
    'album/comment': p => {
        const u = U(p), a = AL[p.aid], t = (p.comment || '').trim();
        if (!u) return LOGIN;
        if (!a) return fail('专辑不存在');
        if (!t) return fail('请输入评价内容');
        a.comments.push({ userId: u.userId, comment: t, add_time: now() });
        return { msg: 'ok', info: '评价提交成功' };
    },

    'activity/index': p => {
        const r = { articles: page(D.articles.map(a => Object.assign({ id: a.id, url: a.url, title: a.title, description: a.description, add_time: a.add_time,
            thumbLen: a.thumb.length, thumb: a.thumb.map(url) }, a.param ? { param: a.param } : {})), p) };
        if ((+p.page || 1) == 1) Object.assign(r, { share: share(), bannerList: D.articles.filter(a => a.param).map(a => ({ src: url(a.thumb[0]), url: a.param })) });
        return r;
    },
    'activity/dovote': p => {
        const u = U(p), act = ACT[p.id], e = act && act.entries.find(x => x.id == p.logid && x.display == 1);
        if (!u) return LOGIN;
        if (!e) return fail('作品不存在');
        const v = u.votes[act.id] && u.votes[act.id].day == today() ? u.votes[act.id] : (u.votes[act.id] = { day: today(), n: 0 });
        if (v.n >= act.votes) return fail('今日投票次数已用完，明天再来吧');
        v.n++; e.votes++;
        return { msg: 'ok', info: '投票成功', remain: act.votes - v.n, votenum: String(e.votes) };
    },
    'activity/signupinfo': (p, file) => {
        const u = U(p), act = ACT[p.id];
        if (!u) return LOGIN;
        if (!act) return fail('活动不存在');
        let e = act.entries.find(x => x.userId == u.userId);
        if (p.action == 'join') {
            if (!p.name || !isMobile(p.telephone) || !p.work) return fail('请填写完整的报名信息');
            if (!e && !file) return fail('请先上传图片');
            if (!e) act.entries.push(e = { id: String(++seq), userId: u.userId, work: '', display: 0, votes: 0 });
            Object.assign(e, { name: p.name, phone: p.telephone, title: p.work });
            if (file) e.pic = save(file, 'pic');
            return { status: 'success', info: '报名成功' };
        }
        if (p.action == 'merge_voice') {
            const n = upName(p.work);
            if (!e || !uploads.has(n)) return fail('作品不存在');
            e.work = '/uploads/' + n; e.display = 1;   // no reviewer runs here: shown at once
            return { status: 'success', info: '作品提交成功' };
        }
        return { info: { title: act.title, accompany: act.accompany.map(x => ({ name: x.name, src: url(x.src) })) },
            join: e ? { id: e.id, display: e.display, name: e.name, phone: e.phone, title: e.title, pic: url(e.pic) } : {}, isVerify: !!(e && e.work) };
    },
    // Keeps the recording as the work file; no audio is mixed here.
    'activity/generatework': (p, file) => {
        const u = U(p), n = upName(p.recorder || ''), data = file ? file.data : uploads.get(n);
        if (!u) return LOGIN;
        if (!ACT[p.id] || !data) return fail('录音不存在');
        return { status: 'success', info: { duration: duration(data), path: url(file ? save(file, 'work') : '/uploads/' + n) } };
    },
    'activity/delwork': p => { const n = upName(p.recorder || ''); return { msg: n.startsWith('work') && uploads.delete(n) ? 'ok' : 'error' }; },

    'follow/index': p => {
        const u = U(p), list = D.follows.filter(f => f.isDisplay == 2 && (p.shareId ? f.userId == p.shareId
            : (!p.avId || f.avId == p.avId) && (!p.albumId || f.albumId == p.albumId))).reverse();
        return { data: page(list, p).map(f => followItem(f, u)), share: share('跟读作品') };
    },
    'follow/detail': p => {
        const u = U(p), f = D.follows.find(x => x.followId == p.followId), c = f && CH[f.avId], o = f && users.get(f.userId);
        if (!f) return fail('作品不存在');
        f.readNum++;
        return { share: share(o.nickname + '的跟读：' + c.title, '', c.album.cover), format: c.format, av_id: c.id, album_id: c.album.aid, headimgurl: url(o.headimgurl || 'avatar.png'),
            nickname: o.nickname, add_time: f.add_time, avTitle: c.title, duration: f.duration, isZan: !!u && f.zan.includes(u.userId), file_url: url(f.file) };
    },
    'follow/zanaction': p => {
        const u = U(p), f = D.follows.find(x => x.followId == p.readId);
        if (!u) return LOGIN;
        if (!f) return fail('作品不存在');
        const i = f.zan.indexOf(u.userId);
        if (i < 0) f.zan.push(u.userId); else f.zan.splice(i, 1);
        return { zan: i < 0, number: String(f.zan.length) };
    },
    'user/delfollow': p => {
        const u = U(p), i = D.follows.findIndex(x => x.followId == p.followId && u && x.userId == u.userId);
        if (!u) return { msg: '请先登录' };
        if (i < 0) return { msg: '作品不存在' };
        D.follows.splice(i, 1);
        return { msg: '' };
    },
    'user/follow': p => {
        const u = U(p);
        if (!u) return LOGIN;
        return { data: page(D.follows.filter(f => f.userId == u.userId).reverse(), p).map(f => followItem(f, u)), share: share('我的跟读作品') };
    },

    'user/index': p => {
        const u = U(p);
        if (!u) return LOGIN;
        return { msgTip: D.messages.some(m => !u.read.includes(m.id) && !u.cleared.includes(m.id)), vipHidden: 0,
            member: { headimgurl: url(u.headimgurl), nickname: u.nickname, phone: u.phone, isVip: isVip(u), vip_time: u.vip_until, credit: String(u.credit) } };
    },
    'user/edit': p => {
        const u = U(p);
        if (!u) return LOGIN;
        if (p.doSubmit != '1') {
            const b = ymd(u.birthday);
            return { member: { member_name: u.member_name, nickname: u.nickname, real_name: u.real_name, job: u.job, phone: u.phone, is_send: u.is_send, sex: u.sex,
                birth_year: b.getFullYear(), birth_month: b.getMonth() + 1, birth_day: b.getDate(), cityarea: u.cityarea } };
        }
        Object.assign(u, { nickname: p.nickname || u.nickname, real_name: p.realName || '', job: p.job || '', sex: +p.sex || 0, birthday: p.birthday || u.birthday, cityarea: +p.cityArea || 0 });
        let info = '保存成功';
        if (!u.is_send && u.real_name && u.job && u.sex && u.cityarea) {
            u.is_send = 1; addCredit(u, +D.config.PROFILE_CREDIT, '完善资料');
            info += `，获得${D.config.PROFILE_CREDIT}${D.config.CREDIT_NAME}`;
        }
        return { msg: 'ok', info };
    },
    'user/changepwd': p => {
        const u = U(p);
        if (!u) return LOGIN;
        if (u.password !== p.oldPwd) return fail('原密码不正确');
        if ((p.newPwd || '').length < 6) return fail('密码小于6位');
        if (p.newPwd !== p.reNewPwd) return fail('两处密码不一致');
        u.password = p.newPwd;
        return { msg: 'ok', info: '密码修改成功' };
    },
    'user/getcode': p => {
        const u = U(p), o = byPhone(p.phone);
        if (!u) return LOGIN;
        return !isMobile(p.phone) ? fail('手机格式不正确') : o && o != u ? fail('该手机号已被使用') : sendCode(p.phone);
    },
    'user/changephone': p => {
        const u = U(p), o = byPhone(p.phone);
        if (!u) return LOGIN;
        if (o && o != u) return fail('该手机号已被使用');
        if (!checkCode(p.phone, p.code)) return fail('验证码不正确');
        u.phone = p.phone;
        return { msg: 'ok', info: '手机号修改成功' };
    },
    'user/credit': p => { const u = U(p); return u ? { list: page([...u.creditLog].reverse(), p, 20) } : LOGIN; },
    'user/book': p => {
        const u = U(p);
        if (!u) return LOGIN;
        const mine = kind => orders.filter(o => o.userId == u.userId && o.kind == kind && o.pay_time).map(o => o.ref);
        return { list: page(p.type == 'av' ? mine('chapter').map(id => rowAv(CH[id]))
            : [...new Set([...u.albums, ...mine('album')])].map(id => rowAlbum(AL[id])), p) };
    },
    'user/collect': p => {
        const u = U(p);
        if (!u) return LOGIN;
        const type = p.type == 'av' ? 'av' : 'album';
        return { list: page(u.favs.filter(f => f.type == type).reverse().map(f => Object.assign(type == 'av' ? rowAv(CH[f.ref]) : rowAlbum(AL[f.ref]), { id: f.id })), p) };
    },
    'user/canclecollect': p => {
        const u = U(p), f = u && u.favs.find(x => x.id == p.id);
        if (!u) return LOGIN;
        if (!f) return fail('收藏不存在');
        u.favs.splice(u.favs.indexOf(f), 1);
        return { msg: 'ok', info: '已取消收藏' };
    },
    'user/playlog': p => { const u = U(p); return u ? { list: page(u.plays.map(id => rowAv(CH[id])), p) } : LOGIN; },
    'user/share': p => ({ list: page(D.albums.filter(a => +a.price > 0).map(rowAlbum), p) }),
    'user/sharevip': p => {
        const u = U(p), need = D.shareVipDays;
        if (!u) return Object.assign({ share: share() }, LOGIN);
        let msg = 'ok', info = '';
        if (p.op == 'signup') {
            if (u.shareDays.includes(today())) { msg = 'error'; info = '今天已经签到过了'; } else { u.shareDays.push(today()); info = '签到成功'; }
        } else if (p.op == 'get_vip') {
            if (u.shareGot) { msg = 'error'; info = '您已领取过VIP'; } else if (u.shareDays.length < need) { msg = 'error'; info = `再签到${need - u.shareDays.length}天即可领取VIP`; }
            else { u.shareGot = true; extendVip(u, 0, 7); info = '领取成功，获得7天VIP'; }
        }
        return { msg, info, share: share('分享领VIP', '签到满' + need + '天领取7天VIP'), days: u.shareDays.length, needDays: need, got: u.shareGot };
    },

    'message/index': p => {
        const u = U(p);
        if (!u) return LOGIN;
        return { list: page(D.messages.filter(m => !u.cleared.includes(m.id)).reverse()
            .map(m => ({ id: m.id, title: m.title, content: m.content, addTime: m.add_time, status: u.read.includes(m.id) ? 0 : 1 })), p) };
    },
    'message/remarkmsg': p => { const u = U(p); if (!u) return LOGIN; D.messages.forEach(m => u.read.includes(m.id) || u.read.push(m.id)); return { msg: 'ok' }; },
    'message/clearmsg': p => { const u = U(p); if (!u) return LOGIN; u.cleared = D.messages.map(m => m.id); return { msg: 'ok' }; },
    'message/info': p => {
        const u = U(p), m = D.messages.find(x => x.id == p.id);
        if (!u) return LOGIN;
        if (!m) return fail('消息不存在');
        if (!u.read.includes(m.id)) u.read.push(m.id);
        return { info: { title: m.title, content: m.content, add_time: m.add_time } };
    },

    'order/index': p => {
        const u = U(p);
        if (!u) return LOGIN;
        return { list: page(orders.filter(o => o.userId == u.userId && o.pay_time && (o.kind == 'chapter' || o.kind == 'album')).reverse().map(o => {
            const c = o.kind == 'chapter' ? CH[o.ref] : null, a = c ? c.album : AL[o.ref];
            return { order_sn: o.sn, name: c ? c.title : a.title, play_num: String(c ? c.plays : a.click), av_duration: mmss(c ? c.duration : a.chapters.reduce((s, x) => s + x.duration, 0)),
                order_price: o.price, img: url(a.cover) };
        }), p) };
    },
    'vip/index': p => {
        const u = U(p);
        if (!u) return LOGIN;
        return { isVip: isVip(u), vipTime: u.vip_until, moneyInfo: D.vip, discount: isVip(u) };
    },
    'vip/history': p => {
        const u = U(p);
        if (!u) return LOGIN;
        return { list: page(orders.filter(o => o.userId == u.userId && o.kind == 'vip' && o.pay_time).reverse()
            .map(o => ({ name: { 1: 'VIP月会员', 2: 'VIP半年度会员', 3: 'VIP年会员' }[o.ref], order_price: o.price, pay_time: o.pay_time })), p) };
    },
    'coupons/checkcode': p => {
        const u = U(p), c = D.coupons.find(x => x.code == p.code);
        if (!u) return LOGIN;
        if (!c) return fail('优惠码不存在');
        const had = orders.find(o => o.userId == u.userId && o.kind == 'coupon' && o.ref == c.code);
        if (had && had.pay_time) return fail('该优惠码已使用');
        const o = had || order(u, 'coupon', c.code, c.price, '优惠码' + c.code);
        if (+c.price > 0) return { msg: 'ok', needPay: true, info: '需支付' + c.price + '元', page: '' };
        pay(o);
        return { msg: 'ok', needPay: false, info: '兑换成功', page: c.albums.length ? 'book' : '' };
    },
    'coupons/record': p => {
        const u = U(p);
        if (!u) return LOGIN;
        return { list: page(orders.filter(o => o.userId == u.userId && o.kind == 'coupon').reverse()
            .map(o => ({ id: o.id, order_sn: o.sn, price: o.price, pay_time: o.pay_time, text: o.pay_time ? '查看详情' : '待支付' })), p) };
    },
    'coupons/detail': p => {
        const u = U(p), o = u && orders.find(x => x.id == p.id && x.userId == u.userId && x.kind == 'coupon'), c = o && D.coupons.find(x => x.code == o.ref);
        if (!u) return LOGIN;
        if (!c) return fail('记录不存在');
        const album = {};
        c.albums.forEach(id => album[id] = { al_title: AL[id].title, cover_image: url(AL[id].cover) });
        return { order: { order_sn: o.sn, original_price: c.original_price, price: c.price }, prizes: Object.assign({ vip: c.vipDays ? `${c.vipDays}天VIP会员` : '' }, c.albums.length ? { album } : {}) };
    },
};

// ---- test-only routes (the app never calls them) ----
const TEST = {
    '/__test__/pay': p => {
        const o = p.orderId ? orders.find(x => x.id == p.orderId) : [...orders].reverse().find(x => x.userId == p.userId && !x.pay_time
            && (p.avId ? x.kind == 'chapter' && x.ref == p.avId : p.aId ? x.kind == 'album' && x.ref == p.aId : p.type ? x.kind == 'vip' && x.ref == p.type : true));
        if (!o) return fail('订单不存在');
        pay(o);
        return { msg: 'ok', orderId: o.id };
    },
    '/__test__/sms': p => { const c = codes.get(p.phone); return c ? { msg: 'ok', code: c.code } : fail('no code'); },
};

// ---- static media made in code ----
const CRC = Array.from({ length: 256 }, (_, n) => { for (let k = 0; k < 8; k++) n = n & 1 ? 0xEDB88320 ^ (n >>> 1) : n >>> 1; return n >>> 0; });
const crc32 = b => { let c = ~0; for (const x of b) c = CRC[(c ^ x) & 255] ^ (c >>> 8); return ~c >>> 0; };
const box = (type, data, png) => {
    const t = Buffer.from(type), len = Buffer.alloc(4);
    len.writeUInt32BE(data.length + (png ? 0 : 8));
    if (!png) return Buffer.concat([len, t, data]);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(Buffer.concat([t, data])));
    return Buffer.concat([len, t, data, crc]);
};
function makePng(name) {
    const h = crypto.createHash('md5').update(name).digest(), w = 64, row = Buffer.alloc(w * 3 + 1);
    for (let x = 0; x < w; x++) for (let k = 0; k < 3; k++) row[1 + x * 3 + k] = 96 + (h[k] >> 1);
    const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(w, 4); ihdr[8] = 8; ihdr[9] = 2;
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), box('IHDR', ihdr, 1),
        box('IDAT', zlib.deflateSync(Buffer.concat(Array(w).fill(row))), 1), box('IEND', Buffer.alloc(0), 1)]);
}
function makeWav(name) {   // 8 kHz 8-bit mono tone
    const rate = 8000, n = rate * (media[name] || 5), f = 220 + crypto.createHash('md5').update(name).digest()[0], b = Buffer.alloc(44 + n);
    b.write('RIFF', 0); b.writeUInt32LE(36 + n, 4); b.write('WAVEfmt ', 8); b.writeUInt32LE(16, 16); b.writeUInt16LE(1, 20); b.writeUInt16LE(1, 22);
    b.writeUInt32LE(rate, 24); b.writeUInt32LE(rate, 28); b.writeUInt16LE(1, 32); b.writeUInt16LE(8, 34); b.write('data', 36); b.writeUInt32LE(n, 40);
    for (let i = 0; i < n; i++) b[44 + i] = 128 + Math.round(40 * Math.sin(2 * Math.PI * f * i / rate));
    return b;
}
const makeMp4 = () => Buffer.concat([box('ftyp', Buffer.from('isom\0\0\x02\0isommp41', 'latin1')), box('mdat', Buffer.alloc(0))]);
const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.wav': 'audio/wav', '.mp4': 'video/mp4', '.aac': 'audio/aac', '.mp3': 'audio/mpeg' };
const MAKE = { '.png': makePng, '.wav': makeWav, '.mp4': makeMp4 };
const made = new Map();

// ---- HTTP ----
function multipart(buf, boundary, p) {
    const sep = Buffer.from('--' + boundary);
    let file, i = buf.indexOf(sep);
    while (i >= 0) {
        const s = i + sep.length, e = buf.indexOf(sep, s);
        if (e < 0 || buf.toString('latin1', s, s + 2) == '--') break;
        const part = buf.subarray(s + 2, e - 2), h = part.indexOf('\r\n\r\n'), head = part.toString('utf8', 0, h);
        const name = /[; ]name="([^"]*)"/.exec(head), fn = /filename="([^"]*)"/.exec(head), body = part.subarray(h + 4);
        if (fn) file = { name: name && name[1], filename: path.basename(fn[1]), data: Buffer.from(body) };
        else if (name) p[name[1]] = body.toString('utf8');
        i = e;
    }
    return file;
}
function send(res, code, body, type = 'application/json; charset=utf-8') {
    res.writeHead(code, { 'Content-Type': type, 'Content-Length': body.length });
    res.end(body);
}
const json = (res, code, data) => send(res, code, Buffer.from(JSON.stringify({ data })));

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
        try {
            const u = new URL(req.url, BASE), pth = decodeURIComponent(u.pathname), body = Buffer.concat(chunks), ct = req.headers['content-type'] || '';
            const p = Object.fromEntries(u.searchParams);
            const m = /^\/(static|uploads)\/([^/]+)$/.exec(pth);
            if (m) {
                const ext = path.extname(m[2]).toLowerCase();
                let b = m[1] == 'uploads' ? uploads.get(m[2]) : made.get(m[2]);
                if (!b && m[1] == 'static' && MAKE[ext]) made.set(m[2], b = MAKE[ext](m[2]));
                return b ? send(res, 200, b, TYPES[ext] || 'application/octet-stream') : json(res, 404, fail('not found'));
            }
            let file;
            const bd = /boundary=(?:"([^"]+)"|([^;]+))/.exec(ct);
            if (/multipart\/form-data/i.test(ct) && bd) file = multipart(body, bd[1] || bd[2], p);
            else Object.assign(p, Object.fromEntries(new URLSearchParams(body.toString('utf8'))));
            const route = TEST[pth] || R[pth.slice(1).toLowerCase()];
            if (!route) return json(res, 404, fail('unknown endpoint ' + pth));
            json(res, 200, route(p, file));
        } catch (e) {
            console.error(e);
            json(res, 500, fail(String(e.message)));
        }
    });
});
server.on('error', e => {
    if (e.code != 'EADDRINUSE') throw e;
    console.log(`Port ${PORT} is already in use: a stand-in backend is taken to be running there.`);
    process.exit(0);
});
server.listen(PORT, '127.0.0.1', () => console.log(`Stand-in backend listening on ${BASE}`));
