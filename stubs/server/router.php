<?php
/*
 * Stand-in for the shop's PHP server, which is not available here: a small working replacement
 * written from what the app sends and reads. Run: CG_DATA=/some/folder php -S 127.0.0.1:8080 stubs/server/router.php
 * State is one JSON file (CG_DATA/state.json, fresh from seed.json when missing), saved under a
 * lock after each write. Every call lands on mobile/index.php with its method as the query string:
 * "act=X&op=Y", act/op in the POST body, or a path such as "friendquan_api/addShuoshuo/".
 * Replies are {"code":200,"datas":...}; a refusal is {"code":400,"datas":{"error":"..."}}.
 * Outside services are plain stand-ins here: the SMS gateway (act=myapi) logs each message, the
 * Alipay page pays nothing.
 */
$DATA = rtrim(getenv('CG_DATA') ?: sys_get_temp_dir() . '/cg_data', '/');
$HERE = __DIR__;
$path = parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH);

// Static files: seed pictures, uploads and the update file from the data folder.
if (preg_match('#^/img/([\w.-]+)$#', $path, $m) && is_file("$HERE/img/$m[1]")) {
    return serve("$HERE/img/$m[1]");
}
if (preg_match('#^/(data|updates)/([\w.-]+)$#', $path, $m)) {
    init_state();
    $f = "$DATA/$m[1]/$m[2]";
    if (is_file($f)) return serve($f);
    http_response_code(404);
    return true;
}

header('Content-Type: application/json; charset=utf-8');
$lock = fopen(init_state() . '.lock', 'c');
flock($lock, LOCK_EX);
$S = json_decode(file_get_contents("$DATA/state.json"), true);
$R = $_POST + $_GET;
$routes = [];
foreach (glob("$HERE/api/*.php") as $f) require $f;

if (preg_match('#alipayapi\.php$#', $path)) {
    $route = 'alipay';
} elseif (isset($R['act'])) {
    $route = $R['act'] . (isset($R['op']) ? '/' . $R['op'] : '');
} else {
    $route = trim(urldecode($_SERVER['QUERY_STRING'] ?? ''), '/');
}
if (!isset($routes[$route]) && isset($R['act']) && isset($routes[$R['act']])) $route = $R['act'];
if (!isset($routes[$route])) fail("unknown method: $route", 404);
$routes[$route]($R);

// ---- helpers ----
function serve($f) {
    $types = ['png' => 'image/png', 'jpg' => 'image/jpeg', 'jpeg' => 'image/jpeg', 'xml' => 'text/xml', 'apk' => 'application/vnd.android.package-archive'];
    header('Content-Type: ' . ($types[strtolower(pathinfo($f, PATHINFO_EXTENSION))] ?? 'application/octet-stream'));
    header('Content-Length: ' . filesize($f));
    readfile($f);
    return true;
}

/** Makes the data folder from the seed when it is empty; returns the state file's path. */
function init_state() {
    global $DATA, $HERE;
    $file = "$DATA/state.json";
    if (!is_file($file)) {
        @mkdir("$DATA/data", 0777, true);
        @mkdir("$DATA/updates", 0777, true);
        $seed = json_decode(file_get_contents("$HERE/seed.json"), true);
        $seed['xianshi']['end_time'] = time() + $seed['xianshi']['hours'] * 3600;
        file_put_contents("$DATA/updates/cg.apk", str_repeat("placeholder package\n", 2000));
        file_put_contents("$DATA/updates/cg_version.xml", "<update>\n  <version>1</version>\n  <name>cg.apk</name>\n  <url>" . web_root() . "updates/cg.apk</url>\n</update>\n");
        file_put_contents($file . '.tmp', json_encode($seed, JSON_UNESCAPED_UNICODE | JSON_PRETTY_PRINT));
        rename($file . '.tmp', $file);
    }
    return $file;
}

function web_root() {
    return 'http://' . ($_SERVER['HTTP_HOST'] ?? '127.0.0.1:8080') . '/';
}

/** A picture path of the state as the absolute URL the app loads. */
function img($path) {
    return $path === '' || $path === null ? '' : (preg_match('#^https?://#', $path) ? $path : web_root() . $path);
}

function save() {
    global $S, $DATA;
    file_put_contents("$DATA/state.json.tmp", json_encode($S, JSON_UNESCAPED_UNICODE | JSON_PRETTY_PRINT));
    rename("$DATA/state.json.tmp", "$DATA/state.json");
}

function ok($datas, $extra = []) {
    echo json_encode(['code' => 200] + $extra + ['datas' => $datas], JSON_UNESCAPED_UNICODE);
    exit;
}

function fail($error, $code = 400) {
    echo json_encode(['code' => $code, 'datas' => ['error' => $error]], JSON_UNESCAPED_UNICODE);
    exit;
}

function arg($R, $name, $default = '') {
    return isset($R[$name]) ? trim((string) $R[$name]) : $default;
}

/** The member whose login key came with the request, or a refusal. */
function member($R) {
    global $S;
    $id = $S['keys'][arg($R, 'key')] ?? null;
    if ($id === null) fail('请登录');
    return $id;
}

function next_id($table) {
    global $S;
    return $S['next_id'][$table] = ($S['next_id'][$table] ?? count($S[$table] ?? [])) + 1;
}

/** Stores the uploaded files in the data folder; returns their paths under web_root. */
function uploads() {
    global $DATA;
    $paths = [];
    foreach ($_FILES as $f) {
        if ($f['error'] !== UPLOAD_ERR_OK) continue;
        $name = uniqid() . '.' . (pathinfo($f['name'], PATHINFO_EXTENSION) ?: 'jpg');
        move_uploaded_file($f['tmp_name'], "$DATA/data/$name");
        $paths[] = "data/$name";
    }
    return $paths;
}

function now() {
    return date('Y-m-d H:i:s');
}
