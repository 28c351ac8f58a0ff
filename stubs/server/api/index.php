<?php
// Home page, login and the push binding.

/** A goods row as the lists show it. */
function goods_row($g) {
    return ['goods_id' => (string) $g['goods_id'], 'goods_name' => $g['goods_name'], 'goods_price' => $g['goods_price'],
        'goods_marketprice' => $g['goods_marketprice'], 'goods_image_url' => img($g['images'][0]),
        'goods_salenum' => (string) $g['goods_salenum'], 'evaluation_count' => (string) count($g['evals'] ?? []),
        'store_id' => (string) $g['store_id'], 'goods_state' => (string) $g['goods_state']];
}

/** The flash-sale price of a goods: its price at the sale's discount (e.g. "7.5" = 75%). */
function xianshi_price($g) {
    global $S;
    return number_format($g['goods_price'] * $S['xianshi']['discount'] / 10, 2, '.', '');
}

$routes['index'] = function ($R) {
    global $S;
    $G = $S['goods'];
    $remain = max(0, $S['xianshi']['end_time'] - time());
    $qg = [];
    foreach ($remain > 0 ? $S['xianshi']['goods'] : [] as $id) {
        $qg[] = ['goods_id' => (string) $id, 'goods_price' => xianshi_price($G[$id]), 'xianshi_discount' => $S['xianshi']['discount'] . '折',
            'image_url' => img($G[$id]['images'][0]), 'remain_time' => $remain];
    }
    $block = function ($ids) use ($G) {
        return array_map(fn($id) => ['goods_id' => (string) $id, 'image' => img($G[$id]['images'][0])], $ids);
    };
    $focus = array_map(fn($f) => ['image' => img($f['image']), 'goods_id' => (string) $f['goods_id']], $S['home']['focus']);
    $recommend = array_map(fn($id) => goods_row($G[$id]), $S['home']['recommend']);
    ok(['foucus' => $focus, 'xianshi_qg' => $qg, 'new' => $block($S['home']['new']), 'hot' => $block($S['home']['hot']),
        'jingpin' => $block($S['home']['jingpin']), 'recommend' => $recommend]);
};

$routes['index/msg_num'] = function ($R) {
    global $S;
    $me = arg($R, 'to_member_id');
    $n = count(array_filter($S['chats'], fn($c) => (string) $c['t_id'] === $me && !$c['read']));
    ok(['count' => (string) $n]);
};

/** Logs the member in: a fresh login key, remembered until the next login. */
function login_reply($id) {
    global $S;
    $m = $S['members'][$id];
    $key = bin2hex(random_bytes(16));
    $S['keys'] = array_filter($S['keys'], fn($v) => (string) $v !== (string) $id);
    $S['keys'][$key] = $id;
    save();
    return ['member_id' => (string) $id, 'key' => $key, 'username' => $m['member_name'], 'store_id' => (string) $m['store_id'],
        'role_id' => (string) $m['role_id'], 'is_caigou' => (string) $m['is_caigou']];
}

$routes['login'] = function ($R) {
    global $S;
    $name = arg($R, 'username');
    foreach ($S['members'] as $id => $m) {
        if ($name !== '' && ($m['member_mobile'] === $name || $m['member_name'] === $name)) {
            if ($m['member_passwd'] !== md5(arg($R, 'password'))) break;
            if (arg($R, 'getui_id') !== '') $S['members'][$id]['getui_id'] = arg($R, 'getui_id');
            ok(login_reply($id));
        }
    }
    fail('用户名或密码错误');
};

$routes['member_chat/bindGeTuiId'] = function ($R) {
    global $S;
    $id = arg($R, 'user_id');
    if (!isset($S['members'][$id])) fail('会员不存在');
    $S['members'][$id]['getui_id'] = arg($R, 'getui_id');
    save();
    ok(['getui_id' => arg($R, 'getui_id')]);
};
