<?php
// Favourite goods and shops, and the shop owner's goods: shelf on and off, types, publishing.

function my_favorites($me, $type) {
    global $S;
    return array_filter(array_reverse($S['favorites']), fn($f) => (string) $f['member_id'] === (string) $me && $f['type'] === $type);
}

$routes['member_favorites/favorites_list'] = function ($R) {
    global $S;
    $rows = [];
    foreach (my_favorites(member($R), 'goods') as $f) $rows[] = goods_row($S['goods'][$f['id']]) + ['fav_id' => (string) $f['fav_id']];
    ok(['favorites_list' => page_of($rows, $R)]);
};

$routes['member_favorites/favoritesstore'] = function ($R) {
    global $S;
    $rows = [];
    foreach (my_favorites(member($R), 'store') as $f) {
        $s = $S['stores'][$f['id']];
        $collect = count(array_filter($S['favorites'], fn($o) => $o['type'] === 'store' && $o['id'] == $s['store_id']));
        $rows[] = ['fav_id' => (string) $f['fav_id'], 'store' => ['store_id' => (string) $s['store_id'], 'store_name' => $s['store_name'],
            'store_image' => img($s['store_label']), 'member_name' => $S['members'][$s['member_id']]['member_name'], 'store_collect' => (string) $collect]];
    }
    ok(['favorites_list' => page_of($rows, $R)]);
};

$routes['member_favorites/favorites_del'] = function ($R) {
    global $S;
    $me = member($R);
    $before = count($S['favorites']);
    $S['favorites'] = array_values(array_filter($S['favorites'], fn($f) => !((string) $f['fav_id'] === arg($R, 'fav_id')
        && (string) $f['member_id'] === (string) $me && $f['type'] === arg($R, 'type', 'goods'))));
    if (count($S['favorites']) === $before) fail('收藏不存在');
    save();
    ok(['fav_id' => arg($R, 'fav_id')]);
};

/** Puts the store owner's goods on (1) or off (0) the shelf. */
function shelf($R, $state) {
    global $S;
    $me = member($R);
    $g = $S['goods'][arg($R, 'goods_id')] ?? null;
    if (!$g || (string) $S['stores'][$g['store_id']]['member_id'] !== (string) $me) fail('只能操作自己店铺的商品');
    $S['goods'][$g['goods_id']]['goods_state'] = $state;
    save();
    ok(['goods_state' => (string) $state]);
}

$routes['goods/goods_show'] = fn($R) => shelf($R, 1);
$routes['goods/goods_unshow'] = fn($R) => shelf($R, 0);

// Goods types are the catalogue's top classes.
$routes['goods/gettype'] = function ($R) {
    global $S;
    $types = [];
    foreach ($S['goods_class'] as $c) if ($c['gc_parent_id'] == 0) $types[] = ['type_id' => (string) $c['gc_id'], 'gc_name' => $c['gc_name']];
    echo json_encode(['code' => 200, 'datas' => $types], JSON_UNESCAPED_UNICODE);
    exit;
};

// A new goods of the store, with the uploaded photos; it shows in the catalogue at once.
$routes['goods/goods_publish'] = function ($R) {
    global $S;
    $store = $S['stores'][arg($R, 'store_id')] ?? null;
    if (!$store) fail('店铺不存在');
    if (preg_match_all('/./u', arg($R, 'g_name')) < 2) fail('商品名称长度至少为2');
    if (!is_numeric(arg($R, 'g_price')) || !is_numeric(arg($R, 'g_marketprice'))) fail('价格格式不正确');
    if (!isset($S['goods_class'][arg($R, 'cate_id')])) fail('请选择商品分类');
    $pics = uploads();
    if (!$pics) fail('至少上传一张商品图片');
    $id = next_id('goods');
    $S['goods'][$id] = ['goods_id' => $id, 'goods_commonid' => 1000 + $id, 'goods_name' => arg($R, 'g_name'), 'gc_id' => (int) arg($R, 'cate_id'),
        'store_id' => $store['store_id'], 'goods_price' => money(arg($R, 'g_price')), 'goods_marketprice' => money(arg($R, 'g_marketprice')),
        'goods_storage' => (int) arg($R, 'g_storage', '0'), 'goods_state' => 1, 'goods_salenum' => 0, 'spec' => [], 'goods_attr' => [],
        'images' => $pics, 'goods_body' => '<p>' . htmlspecialchars(arg($R, 'content')) . '</p>', 'evals' => [],
        'stc_id' => $store['cate_list'][0]['stc_id'] ?? ''];
    save();
    ok(['goods_id' => (string) $id]);
};
