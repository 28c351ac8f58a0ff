<?php
// Members: the SMS gateway stand-in, registration, passwords, the member's info, sign-in, points log, addresses.

function member_by_mobile($mobile) {
    global $S;
    foreach ($S['members'] as $id => $m) if ($m['member_mobile'] === $mobile) return $id;
    return null;
}

// The SMS gateway is outside the shop: its stand-in keeps each message and prints it to the server's log.
$routes['myapi'] = function ($R) {
    global $S;
    $mobile = arg($R, 'phonenum');
    if (!preg_match('/^1\d{10}$/', $mobile)) fail('手机号码格式不正确');
    if (arg($R, 'type') === '0' && member_by_mobile($mobile) !== null) fail('该手机号已注册');
    if (arg($R, 'type') === '2' && member_by_mobile($mobile) === null) fail('该手机号未注册');
    $S['sms'][] = ['phonenum' => $mobile, 'msg' => arg($R, 'msg'), 'type' => arg($R, 'type'), 'time' => now()];
    save();
    error_log("SMS to $mobile: 您的验证码是" . arg($R, 'msg'));
    ok(['phonenum' => $mobile]);
};

$routes['login/register'] = function ($R) {
    global $S;
    $mobile = arg($R, 'member_mobile');
    $name = arg($R, 'username');
    if (!preg_match('/^1\d{10}$/', $mobile)) fail('手机号码格式不正确');
    if (member_by_mobile($mobile) !== null) fail('该手机号已注册');
    foreach ($S['members'] as $m) if ($m['member_name'] === $name) fail('该用户名已被使用');
    if ($name === '' || strlen(arg($R, 'password')) < 6) fail('请填写用户名和至少6位的密码');
    $id = next_id('members');
    $S['members'][$id] = ['member_id' => $id, 'member_name' => $name, 'member_mobile' => $mobile, 'member_passwd' => md5(arg($R, 'password')),
        'role_id' => 0, 'store_id' => '', 'is_caigou' => 0, 'member_truename' => '', 'member_sex' => 0, 'member_avatar' => '',
        'member_points' => 0, 'available_predeposit' => '0.00', 'getui_id' => arg($R, 'getui_id'), 'signed_day' => ''];
    ok(login_reply($id));
};

$routes['login/agreement'] = function ($R) {
    global $S;
    ok(['doc_content' => $S['agreement']]);
};

$routes['mobile_active/getProtocal'] = function ($R) {
    global $S;
    echo json_encode([['title' => '用户协议', 'content' => $S['agreement']]], JSON_UNESCAPED_UNICODE);
    exit;
};

$routes['login/forget_passwd'] = function ($R) {
    global $S;
    $id = member_by_mobile(arg($R, 'mobile'));
    if ($id === null) ok(['status' => '0', 'msg' => '该手机号未注册']);
    if (strlen(arg($R, 'new_password')) < 6) ok(['status' => '0', 'msg' => '密码至少6位']);
    $S['members'][$id]['member_passwd'] = md5(arg($R, 'new_password'));
    save();
    ok(['status' => '1', 'msg' => '密码重置成功，请用新密码登录']);
};

/** The member's first address, or an empty object. */
function reciver_info($me) {
    global $S;
    foreach ($S['addresses'] as $a) if ((string) $a['member_id'] === (string) $me) return address_row($a);
    return new stdClass();
}

function address_row($a) {
    return ['address_id' => (string) $a['address_id'], 'true_name' => $a['true_name'], 'mob_phone' => $a['mob_phone'],
        'area_id' => (string) $a['area_id'], 'city_id' => (string) $a['city_id'], 'area_info' => $a['area_info'], 'address' => $a['address']];
}

$routes['member_index'] = function ($R) {
    global $S;
    $me = member($R);
    $m = $S['members'][$me];
    $store = $S['stores'][$m['store_id']] ?? null;
    ok(['member_info' => ['member_id' => (string) $me, 'member_name' => $m['member_name'], 'member_truename' => $m['member_truename'],
        'member_sex' => ['', '男', '女'][$m['member_sex']] ?? '', 'member_mobile' => $m['member_mobile'],
        'member_avatar' => img($m['member_avatar'] ?: 'img/avatar.png'), 'member_points' => (string) $m['member_points'],
        'available_predeposit' => $m['available_predeposit'], 'is_signed' => $m['signed_day'] === date('Y-m-d') ? '1' : '0',
        'store_id' => (string) $m['store_id'], 'store_name' => $store['store_name'] ?? '',
        'store_assist' => $store ? '在售商品:' . count(array_filter($S['goods'], fn($g) => $g['store_id'] == $store['store_id'] && $g['goods_state'] == 1)) : '',
        'reciver_info' => reciver_info($me)]]);
};

$routes['member_index/member_edit'] = function ($R) {
    global $S;
    $me = member($R);
    if (isset($R['member_passwd'])) {
        if ($S['members'][$me]['member_passwd'] !== md5(arg($R, 'member_old_passwd'))) ok(['msg' => '原密码错误']);
        if (strlen(arg($R, 'member_passwd')) < 6) ok(['msg' => '新密码至少6位']);
        $S['members'][$me]['member_passwd'] = md5(arg($R, 'member_passwd'));
    }
    if (isset($R['member_sex'])) $S['members'][$me]['member_sex'] = (int) arg($R, 'member_sex');
    if (isset($R['member_truename'])) $S['members'][$me]['member_truename'] = arg($R, 'member_truename');
    save();
    ok(['msg' => '']);
};

$routes['member_index/avatar_upload'] = function ($R) {
    global $S;
    $me = member($R);
    $paths = uploads();
    if (!$paths) fail('请选择图片');
    $S['members'][$me]['member_avatar'] = $paths[0];
    save();
    ok(['member_avatar' => img($paths[0])]);
};

/** Orders of the member by the five states the Me tab counts. */
$routes['member_index/member_order_count'] = function ($R) {
    global $S;
    $me = $S['keys'][arg($R, 'key')] ?? null;
    $n = ['order_nopay' => 0, 'order_state_pay' => 0, 'order_noreceiving' => 0, 'order_noeval' => 0, 'order_success' => 0];
    foreach ($S['orders'] as $o) {
        if ($me === null || (string) $o['buyer_id'] !== (string) $me) continue;
        if ($o['order_state'] == 10) $n['order_nopay']++;
        if ($o['order_state'] == 20) $n['order_state_pay']++;
        if ($o['order_state'] == 30) $n['order_noreceiving']++;
        if ($o['order_state'] == 40 && !$o['evaluation_state']) $n['order_noeval']++;
        if ($o['order_state'] == 40) $n['order_success']++;
    }
    ok($n);
};

$routes['member_points/member_signed'] = function ($R) {
    global $S;
    $me = member($R);
    if ($S['members'][$me]['signed_day'] === date('Y-m-d')) fail('今天已经打过卡了');
    $S['members'][$me]['signed_day'] = date('Y-m-d');
    add_points($me, 5, '每日签到');
    save();
    ok(['points' => 5]);
};

$routes['member_points/pointslog'] = function ($R) {
    global $S;
    $me = member($R);
    $rows = [];
    foreach (array_reverse($S['points_log']) as $l) {
        if ((string) $l['member_id'] === (string) $me) {
            $rows[] = ['addtime' => $l['addtime'], 'pl_desc' => $l['pl_desc'], 'pl_points' => ($l['pl_points'] > 0 ? '+' : '') . $l['pl_points']];
        }
    }
    ok(['points_list' => page_of($rows, $R)]);
};

$routes['member_address/area_list'] = function ($R) {
    global $S;
    $parent = (int) arg($R, 'area_id', '0');
    $list = [];
    foreach ($S['areas'] as $a) {
        if ($a['area_parent_id'] == $parent) $list[] = ['area_id' => (string) $a['area_id'], 'area_name' => $a['area_name']];
    }
    ok(['area_list' => $list]);
};

$routes['member_address/address_list'] = function ($R) {
    global $S;
    $me = member($R);
    ok(['address_list' => array_values(array_map('address_row', array_filter($S['addresses'], fn($a) => (string) $a['member_id'] === (string) $me)))]);
};

/** Saves the address fields of the request into $a. */
function address_fields($R, $a) {
    foreach (['true_name', 'mob_phone', 'area_info', 'address'] as $f) {
        if (arg($R, $f) === '') fail('请填写完整的收货信息');
        $a[$f] = arg($R, $f);
    }
    $a['area_id'] = (int) arg($R, 'area_id');
    $a['city_id'] = (int) arg($R, 'city_id');
    return $a;
}

$routes['member_address/address_add'] = function ($R) {
    global $S;
    $me = member($R);
    $a = address_fields($R, ['address_id' => next_id('addresses'), 'member_id' => $me]);
    $S['addresses'][] = $a;
    save();
    ok(['address_id' => (string) $a['address_id']]);
};

$routes['member_address/address_edit'] = function ($R) {
    global $S;
    $me = member($R);
    foreach ($S['addresses'] as $i => $a) {
        if ((string) $a['address_id'] === arg($R, 'address_id') && (string) $a['member_id'] === (string) $me) {
            $S['addresses'][$i] = address_fields($R, $a);
            save();
            ok(['address_id' => (string) $a['address_id']]);
        }
    }
    fail('地址不存在');
};
