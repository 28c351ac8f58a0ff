<?php
// Friend posts ("说说"): the feed, likes, comments, new posts with photos, their pictures, the cover.

function post_row($p) {
    global $S;
    $name = fn($id) => $S['members'][$id]['member_name'] ?? '';
    return ['id' => (string) $p['id'], 'userImage' => $S['members'][$p['member_id']]['member_avatar'] ?: 'img/avatar.png',
        'nickName' => $name($p['member_id']), 'content' => $p['content'], 'addtime' => $p['time'], 'pics' => $p['pics'],
        'zanlist' => array_map(fn($m) => ['userId' => (string) $m, 'nickName' => $name($m)], $p['zans']),
        'commentlist' => array_map(fn($c) => ['nickName' => $name($c['member_id']), 'content' => $c['content'],
            'toNickName' => $c['to_member_id'] ? $name($c['to_member_id']) : ''], $p['comments'])];
}

// method "own": my posts; otherwise everyone's (the friends' feed). Newest first.
$routes['weibo/list.htm'] = function ($R) {
    global $S;
    $rows = [];
    foreach (array_reverse($S['posts']) as $p) {
        if (arg($R, 'method') === 'own' && (string) $p['member_id'] !== arg($R, 'userId')) continue;
        $rows[] = post_row($p);
    }
    echo json_encode(['result' => page_of($rows, ['curpage' => arg($R, 'pageNo', '1'), 'page' => arg($R, 'pageSize', '10')])], JSON_UNESCAPED_UNICODE);
    exit;
};

// The feed's header: whose posts they are (otherId), with the cover they chose.
$routes['weibo/userinfo.htm'] = function ($R) {
    global $S;
    $m = $S['members'][arg($R, 'otherId')] ?? ['member_name' => '', 'member_avatar' => ''];
    echo json_encode(['nickname' => $m['member_name'], 'thumb' => $m['member_avatar'] ?: 'img/avatar.png',
        'shuoshuo_cover' => $m['shuoshuo_cover'] ?? ''], JSON_UNESCAPED_UNICODE);
    exit;
};

function post_index($id) {
    global $S;
    foreach ($S['posts'] as $i => $p) if ((string) $p['id'] === (string) $id) return $i;
    return null;
}

$routes['weibo/appraise.htm'] = function ($R) {
    global $S;
    $i = post_index(arg($R, 'weiboId'));
    $me = (int) arg($R, 'userId');
    if ($i === null || !isset($S['members'][$me])) {
        echo json_encode(['tips' => '操作失败'], JSON_UNESCAPED_UNICODE);
        exit;
    }
    $liked = in_array($me, $S['posts'][$i]['zans']);
    $S['posts'][$i]['zans'] = $liked ? array_values(array_diff($S['posts'][$i]['zans'], [$me])) : array_merge($S['posts'][$i]['zans'], [$me]);
    save();
    echo json_encode(['tips' => $liked ? '已取消赞' : '点赞成功'], JSON_UNESCAPED_UNICODE);
    exit;
};

$routes['weibo/comment.htm'] = function ($R) {
    global $S;
    $i = post_index(arg($R, 'weiboId'));
    $reply = ['success' => '0', 'reason' => '评论失败'];
    if ($i !== null && isset($S['members'][arg($R, 'userId')]) && arg($R, 'content') !== '') {
        $S['posts'][$i]['comments'][] = ['member_id' => (int) arg($R, 'userId'), 'content' => arg($R, 'content'), 'to_member_id' => 0];
        save();
        $reply = ['success' => '1'];
    }
    echo json_encode($reply, JSON_UNESCAPED_UNICODE);
    exit;
};

$routes['friendquan_api/addShuoshuo'] = function ($R) {
    global $S;
    if (!isset($S['members'][arg($R, 'uid')])) fail('请登录');
    $content = urldecode(arg($R, 'content'));
    $pics = uploads();
    if ($content === '' && !$pics) fail('请填写图文分享内容');
    $id = max(array_merge([0], array_column($S['posts'], 'id'))) + 1;
    $S['posts'][] = ['id' => $id, 'member_id' => (int) arg($R, 'uid'), 'content' => $content, 'pics' => $pics, 'time' => now(), 'zans' => [], 'comments' => []];
    save();
    ok(['id' => (string) $id]);
};

// A post's pictures, as paths under web_root.
$routes['friendquan_api/getShuoShuoPics'] = function ($R) {
    global $S;
    $i = post_index(arg($R, 'sayid'));
    echo json_encode(array_map(fn($p) => ['image_url' => $p], $i === null ? [] : $S['posts'][$i]['pics']), JSON_UNESCAPED_UNICODE);
    exit;
};

$routes['friendquan_api/uploadCover'] = function ($R) {
    global $S;
    if (!isset($S['members'][arg($R, 'uid')])) fail('请登录');
    $pics = uploads();
    if (!$pics) fail('请选择图片');
    $S['members'][arg($R, 'uid')]['shuoshuo_cover'] = $pics[0];
    save();
    ok(['shuoshuo_cover' => $pics[0]]);
};
