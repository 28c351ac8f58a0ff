<?php
// Chats between members, system messages, the message board and feedback.

function chat_row($c) {
    return ['message_id' => (string) $c['msg_id'], 'from_member_id' => (string) $c['f_id'], 'message_body' => $c['body'],
        'time' => substr($c['time'], 0, 10), 'sendtime' => substr($c['time'], 11, 5)];
}

/** Messages between me and the friend (both ways) above max_id, oldest first; those to me are marked read. */
function chat_between($me, $friend, $max_id, $both) {
    global $S;
    $rows = [];
    foreach ($S['chats'] as $i => $c) {
        $to_me = (string) $c['f_id'] === $friend && (string) $c['t_id'] === $me;
        $from_me = (string) $c['f_id'] === $me && (string) $c['t_id'] === $friend;
        if ($c['msg_id'] <= $max_id || !($to_me || ($both && $from_me))) continue;
        if ($to_me) $S['chats'][$i]['read'] = true;
        $rows[] = chat_row($c);
    }
    save();
    return $rows;
}

$routes['member_chat/chat_list'] = function ($R) {
    ok(['chat_list' => chat_between(arg($R, 'to_member_id'), arg($R, 'from_member_id'), 0, true)]);
};

$routes['member_chat/chat_more'] = function ($R) {
    ok(['chat_list' => chat_between(arg($R, 'to_member_id'), arg($R, 'from_member_id'), (int) arg($R, 'max_id'), false)]);
};

$routes['member_chat/chat_add'] = function ($R) {
    global $S;
    $from = arg($R, 'from_member_id');
    $to = arg($R, 'to_member_id');
    if (!isset($S['members'][$from]) || !isset($S['members'][$to])) fail('会员不存在');
    if (arg($R, 'msg_content') === '') fail('消息不能为空');
    $id = max(array_merge([0], array_column($S['chats'], 'msg_id'))) + 1;
    $S['chats'][] = ['msg_id' => $id, 'f_id' => (int) $from, 't_id' => (int) $to, 'body' => arg($R, 'msg_content'),
        'goods_id' => arg($R, 'goods_id'), 'time' => now(), 'read' => false];
    save();
    ok(chat_row(end($S['chats'])));
};

// My conversations, newest first, and a row for the system messages when there are any.
$routes['member_chat/chat_recentlist'] = function ($R) {
    global $S;
    $me = arg($R, 'from_member_id');
    $last = [];
    foreach ($S['chats'] as $c) {
        if ((string) $c['f_id'] !== $me && (string) $c['t_id'] !== $me) continue;
        $other = (string) $c['f_id'] === $me ? $c['t_id'] : $c['f_id'];
        $unread = ($last[$other]['unread'] ?? 0) + ((string) $c['t_id'] === $me && !$c['read'] ? 1 : 0);
        $last[$other] = ['c' => $c, 'unread' => $unread];
    }
    uasort($last, fn($a, $b) => $b['c']['msg_id'] <=> $a['c']['msg_id']);
    $rows = [];
    $mine = array_filter($S['messages'], fn($m) => (string) $m['to_member_id'] === $me);
    if ($mine) {
        $m = end($mine);
        $rows[] = ['message_type' => '1', 'member_info' => ['member_id' => '0', 'member_name' => '系统通知', 'member_avatar' => img('img/avatar.png')],
            'message_body' => $m['title'], 'message_time' => $m['time'], 'not_read_num' => (string) count(array_filter($mine, fn($x) => !$x['read']))];
    }
    foreach ($last as $other => $l) {
        $m = $S['members'][$other];
        $rows[] = ['message_type' => '0', 'member_info' => ['member_id' => (string) $other, 'member_name' => $m['member_name'],
            'member_avatar' => img($m['member_avatar'] ?: 'img/avatar.png')], 'message_body' => $l['c']['body'],
            'message_time' => $l['c']['time'], 'not_read_num' => (string) $l['unread']];
    }
    ok(['chat_recentlist' => $rows]);
};

$routes['member_msg/msg_list'] = function ($R) {
    global $S;
    $rows = [];
    foreach (array_reverse($S['messages'], true) as $i => $m) {
        if ((string) $m['to_member_id'] !== arg($R, 'to_member_id')) continue;
        $rows[] = ['message_title' => $m['title'], 'message_body' => $m['body'], 'message_time' => $m['time']];
        $S['messages'][$i]['read'] = true;
    }
    save();
    ok(['message_list' => $rows]);
};

// The board: everyone's posts, or mine with type "my"; newest first, with the shop's reply.
$routes['advice/leaves_list'] = function ($R) {
    global $S;
    $me = $S['keys'][arg($R, 'key')] ?? null;
    $rows = [];
    foreach (array_reverse($S['leaves']) as $l) {
        if (arg($R, 'type') === 'my' && (string) $l['member_id'] !== (string) $me) continue;
        $m = $S['members'][$l['member_id']];
        $rows[] = ['member_name' => $m['member_name'], 'member_avatar' => img($m['member_avatar'] ?: 'img/avatar.png'),
            'content' => $l['content'], 'addtime' => $l['time'], 'reply' => $l['reply']];
    }
    ok(['data_list' => page_of($rows, $R)]);
};

$routes['advice/leaves_add'] = function ($R) {
    global $S;
    $me = member($R);
    if (arg($R, 'content') === '') fail('留言内容不能为空');
    $S['leaves'][] = ['member_id' => (int) $me, 'content' => arg($R, 'content'), 'time' => now(), 'reply' => ''];
    save();
    ok(['content' => arg($R, 'content')]);
};

$routes['advice/advice_add'] = function ($R) {
    global $S;
    $me = member($R);
    if (arg($R, 'content') === '') fail('反馈内容不能为空');
    $S['advices'][] = ['member_id' => (int) $me, 'content' => arg($R, 'content'), 'time' => now()];
    save();
    ok(['content' => arg($R, 'content')]);
};
