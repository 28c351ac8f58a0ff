<?php
// Catalogue: goods classes, goods lists and details, reviews, flash sales, shops, favourites, points goods.

/** The goods the catalogue shows: on the shelf. */
function on_shelf() {
    global $S;
    return array_filter($S['goods'], fn($g) => $g['goods_state'] == 1);
}

/** Rows of one page: curpage (1-based) and page (size). */
function page_of($rows, $R) {
    $size = max(1, (int) arg($R, 'page', '10'));
    $cur = max(1, (int) arg($R, 'curpage', '1'));
    return array_values(array_slice(array_values($rows), ($cur - 1) * $size, $size));
}

/** True when class $gc is $ancestor or below it. */
function in_class($gc, $ancestor) {
    global $S;
    for (; $gc; $gc = $S['goods_class'][$gc]['gc_parent_id'] ?? 0) {
        if ((string) $gc === (string) $ancestor) return true;
    }
    return false;
}

function sort_rows(&$rows, $field, $asc) {
    usort($rows, fn($a, $b) => ($asc ? 1 : -1) * ($a[$field] <=> $b[$field] ?: $a['goods_id'] <=> $b['goods_id']));
}

$routes['goods_class'] = function ($R) {
    global $S;
    $parent = arg($R, 'gc_id') === '' || arg($R, 'gc_id') === 'null' ? 0 : (int) arg($R, 'gc_id');
    $list = [];
    foreach ($S['goods_class'] as $c) {
        if ($c['gc_parent_id'] == $parent) {
            $list[] = ['gc_id' => (string) $c['gc_id'], 'gc_name' => $c['gc_name'], 'text' => $c['text'], 'image' => img($c['image'])];
        }
    }
    ok(['class_list' => $list]);
};

$routes['goods/hot_keywords'] = function ($R) {
    global $S;
    $counts = $S['keyword_counts'];
    arsort($counts);
    ok(['keywords_list' => array_map(fn($k) => ['title' => (string) $k], array_slice(array_keys($counts), 0, 10))]);
};

// Sort fields of the list's tabs: 0 newest, 1 sales, 2 price, 3 reviews; order 1 ascending, 2 descending.
$routes['goods/goods_list'] = function ($R) {
    global $S;
    $store = arg($R, 'store_id');
    $rows = [];
    foreach ($store !== '' ? $S['goods'] : on_shelf() as $g) {
        if ($store !== '' && (string) $g['store_id'] !== $store) continue;
        if (arg($R, 'gc_id') !== '' && !in_class($g['gc_id'], arg($R, 'gc_id'))) continue;
        if (arg($R, 'keyword') !== '' && stripos($g['goods_name'], arg($R, 'keyword')) === false) continue;
        $rows[] = goods_row($g) + ['price_num' => (float) $g['goods_price'], 'evals' => count($g['evals'])];
    }
    if (arg($R, 'keyword') !== '' && arg($R, 'curpage', '1') === '1') {
        $S['keyword_counts'][arg($R, 'keyword')] = ($S['keyword_counts'][arg($R, 'keyword')] ?? 0) + 1;
        save();
    }
    $field = ['0' => 'goods_id', '1' => 'goods_salenum', '2' => 'price_num', '3' => 'evals'][arg($R, 'key', '0')] ?? 'goods_id';
    sort_rows($rows, $field, arg($R, 'order') === '1');
    ok(['goods_list' => array_map(fn($r) => array_diff_key($r, ['price_num' => 0, 'evals' => 0]), page_of($rows, $R))]);
};

/** Spec groups of a goods and its variants (goods of the same common id): ids are group*100 + value number. */
function spec_info($g) {
    global $S;
    $variants = array_filter($S['goods'], fn($v) => $v['goods_commonid'] == $g['goods_commonid'] && $v['goods_state'] == 1);
    $groups = [];
    foreach ($variants as $v) foreach ($v['spec'] as $name => $value) $groups[$name][$value] = true;
    $arr = $spec = $ids = [];
    $gi = 0;
    foreach ($groups as $name => $values) {
        $gi++;
        $vi = 0;
        $items = [];
        foreach (array_keys($values) as $value) {
            $ids[$name][$value] = (string) ($gi * 100 + ++$vi);
            $items[] = ['id' => $ids[$name][$value], 'value' => $value];
        }
        $arr[] = ['name' => $name, 'arr' => $items];
        $spec[] = ['name' => $g['spec'][$name], 'spec_id' => $ids[$name][$g['spec'][$name]]];
    }
    $list = [];
    foreach ($variants as $v) {
        $list[] = ['spec_id' => implode('|', array_map(fn($n) => $ids[$n][$v['spec'][$n]], array_keys($groups))), 'goods_id' => (string) $v['goods_id']];
    }
    return [$arr, $spec, $list];
}

function has_collect($member, $type, $id) {
    global $S;
    foreach ($S['favorites'] as $f) {
        if ((string) $f['member_id'] === (string) $member && $f['type'] === $type && (string) $f['id'] === (string) $id) return true;
    }
    return false;
}

$routes['goods/goods_detail'] = function ($R) {
    global $S;
    $g = $S['goods'][arg($R, 'goods_id')] ?? null;
    if (!$g || $g['goods_state'] != 1) ok(['goods_info' => ['goods_state' => ''], 'goods_image' => [], 'goods_commend_list' => []]);
    [$arr, $spec, $list] = spec_info($g);
    $store = $S['stores'][$g['store_id']];
    $commend = array_filter(on_shelf(), fn($o) => $o['gc_id'] == $g['gc_id'] || $o['store_id'] == $g['store_id']);
    unset($commend[$g['goods_id']]);
    ok(['goods_info' => ['goods_id' => (string) $g['goods_id'], 'goods_name' => $g['goods_name'], 'goods_state' => '1',
            'goods_storage' => $g['goods_storage'], 'goods_price' => $g['goods_price'], 'goods_marketprice' => $g['goods_marketprice'],
            'goods_spec' => $spec, 'spec_arr' => $arr, 'goods_attr' => $g['goods_attr']],
        'store_info' => ['store_id' => (string) $store['store_id'], 'store_name' => $store['store_name'], 'store_presales' => $store['store_presales'] ?? null],
        'goods_image' => array_map(fn($p) => ['image' => img($p)], array_slice($g['images'], 0, 5)),
        'spec_list1' => $list,
        'goods_commend_list' => array_map('goods_row', array_slice(array_values($commend), 0, 4)),
        'goods_siteurl' => web_root() . 'mobile/index.php?act=goods&op=goods_detail&goods_id=' . $g['goods_id'],
        'has_collect' => has_collect(arg($R, 'member_id'), 'goods', $g['goods_id']) ? '1' : '0']);
};

$routes['goods/goods_body'] = function ($R) {
    global $S;
    header('Content-Type: text/html; charset=utf-8');
    echo $S['goods'][arg($R, 'goods_id')]['goods_body'] ?? '';
    exit;
};

$routes['goods/goodseval_list'] = function ($R) {
    global $S;
    $rows = [];
    foreach ($S['goods'][arg($R, 'goods_id')]['evals'] ?? [] as $e) {
        $m = $S['members'][$e['member_id']];
        $rows[] = ['member_avatar' => img($m['member_avatar'] ?: 'img/avatar.png'), 'geval_frommembername' => $m['member_name'],
            'geval_addtime2' => $e['time'], 'geval_content' => $e['content']];
    }
    ok(['data_list' => page_of(array_reverse($rows), $R)]);
};

/** Number of lines in the member's cart. */
function cart_num($member) {
    global $S;
    return (string) count(array_filter($S['cart'], fn($c) => (string) $c['member_id'] === (string) $member));
}

$routes['goods/queryCartNum'] = function ($R) {
    ok(['cart_num' => cart_num(arg($R, 'member_id'))]);
};

$routes['member_cart/cart_add'] = function ($R) {
    global $S;
    $me = member($R);
    $g = $S['goods'][arg($R, 'goods_id')] ?? null;
    if (!$g || $g['goods_state'] != 1) fail('商品不存在或已下架');
    $qty = max(1, (int) arg($R, 'quantity', '1'));
    foreach ($S['cart'] as $i => $c) {
        if ((string) $c['member_id'] === (string) $me && $c['goods_id'] == $g['goods_id']) {
            if ($c['goods_num'] + $qty > $g['goods_storage']) fail('库存不足');
            $S['cart'][$i]['goods_num'] += $qty;
            save();
            ok(['cart_goods_num' => cart_num($me)]);
        }
    }
    if ($qty > $g['goods_storage']) fail('库存不足');
    $S['cart'][] = ['cart_id' => next_id('cart'), 'member_id' => $me, 'goods_id' => $g['goods_id'], 'goods_num' => $qty];
    save();
    ok(['cart_goods_num' => cart_num($me)]);
};

/** Adds the favourite, or removes it when it is there; answers the new state. */
function toggle_favorite($me, $type, $id) {
    global $S;
    foreach ($S['favorites'] as $i => $f) {
        if ((string) $f['member_id'] === (string) $me && $f['type'] === $type && (string) $f['id'] === (string) $id) {
            array_splice($S['favorites'], $i, 1);
            save();
            ok(['has_collect' => '0']);
        }
    }
    $S['favorites'][] = ['fav_id' => next_id('favorites'), 'member_id' => $me, 'type' => $type, 'id' => (int) $id, 'time' => now()];
    save();
    ok(['has_collect' => '1']);
}

$routes['member_favorites/favorites_add'] = function ($R) {
    global $S;
    $me = member($R);
    if (!isset($S['goods'][arg($R, 'goods_id')])) fail('商品不存在');
    toggle_favorite($me, 'goods', arg($R, 'goods_id'));
};

$routes['member_favorites/favoritesstore_add'] = function ($R) {
    global $S;
    $me = member($R);
    if (!isset($S['stores'][arg($R, 'fid')])) fail('店铺不存在');
    toggle_favorite($me, 'store', arg($R, 'fid'));
};

$routes['op=xianshi'] = function ($R) {
    global $S;
    $rows = [];
    foreach ($S['xianshi']['end_time'] > time() ? $S['xianshi']['goods'] : [] as $id) {
        $g = $S['goods'][$id];
        $rows[] = ['goods_id' => (string) $id, 'image_url' => img($g['images'][0]), 'link_title' => $g['goods_name'],
            'xianshi_price' => xianshi_price($g), 'goods_price' => $g['goods_price'], 'evaluation_count' => (string) count($g['evals']),
            'square_name' => $S['stores'][$g['store_id']]['store_name']];
    }
    ok(['xianshi_qg' => page_of($rows, $R)]);
};

// AiGuang: the goods members like most (most favourites first).
$routes['goods/lovegoods_list'] = function ($R) {
    global $S;
    $rows = [];
    foreach (on_shelf() as $g) {
        $store = $S['stores'][$g['store_id']];
        $collect = count(array_filter($S['favorites'], fn($f) => $f['type'] === 'goods' && $f['id'] == $g['goods_id']));
        $rows[] = ['goods_id' => (string) $g['goods_id'], 'store_name' => $store['store_name'], 'description' => $store['store_description'],
            'store_image_url' => img($store['store_label']), 'image' => img($g['images'][0]), 'link_title' => $g['goods_name'],
            'goods_price' => $g['goods_price'], 'goods_marketprice' => $g['goods_marketprice'], 'goods_collect' => $collect,
            'evaluation_count' => (string) count($g['evals'])];
    }
    usort($rows, fn($a, $b) => $b['goods_collect'] <=> $a['goods_collect'] ?: $a['goods_id'] <=> $b['goods_id']);
    ok(['data_list' => page_of($rows, $R)]);
};

$routes['shop/shop_detail'] = function ($R) {
    global $S;
    $s = $S['stores'][arg($R, 'store_id')] ?? null;
    if (!$s) fail('店铺不存在');
    ok(['store_info' => ['store_id' => (string) $s['store_id'], 'store_name' => $s['store_name'], 'store_label' => img($s['store_label']),
            'area_info' => $s['area_info'], 'store_address' => $s['store_address'], 'store_presales' => $s['store_presales'] ?? null],
        'cate_list' => $s['cate_list'], 'has_collect' => has_collect(arg($R, 'member_id'), 'store', $s['store_id']) ? '1' : '0']);
};

// A shop's goods: key 0 newest, 1 sales, 2 price (cheapest first); stc_id filters by the shop's category.
$routes['shop/shopgoods_list'] = function ($R) {
    $rows = [];
    foreach (on_shelf() as $g) {
        if ((string) $g['store_id'] !== arg($R, 'store_id')) continue;
        if (arg($R, 'stc_id') !== '' && (string) ($g['stc_id'] ?? '') !== arg($R, 'stc_id')) continue;
        $rows[] = goods_row($g) + ['price_num' => (float) $g['goods_price']];
    }
    $key = arg($R, 'key');
    sort_rows($rows, $key === '1' ? 'goods_salenum' : ($key === '2' ? 'price_num' : 'goods_id'), $key === '2');
    ok(['goods_list' => array_map(fn($r) => array_diff_key($r, ['price_num' => 0]), page_of($rows, $R))]);
};

// Points goods: goods that can be had for points (goods_price is their price in points).
$routes['goods/points_goodslist'] = function ($R) {
    global $S;
    $rows = [];
    foreach (on_shelf() as $g) {
        if (empty($g['points'])) continue;
        if (arg($R, 'member_id') !== '' && !array_filter($S['points_orders'], fn($o) => $o['goods_id'] == $g['goods_id']
                && (string) $o['member_id'] === arg($R, 'member_id'))) continue;
        $rows[] = ['goods_id' => (string) $g['goods_id'], 'goods_name' => $g['goods_name'], 'goods_image_url' => img($g['images'][0]),
            'goods_price' => (string) $g['points']];
    }
    ok(['goods_list' => page_of($rows, $R)]);
};

$routes['goods/pointsgoods_add'] = function ($R) {
    global $S;
    $me = arg($R, 'member_id');
    $g = $S['goods'][arg($R, 'goods_id')] ?? null;
    if (!isset($S['members'][$me])) fail('请登录');
    if (!$g || empty($g['points'])) fail('该商品不能兑换');
    if (preg_match_all("/./u", arg($R, "point_buyertruename")) < 2 || arg($R, 'point_buyermobile') === '') fail('请填写收货人和手机号');
    if ($S['members'][$me]['member_points'] < $g['points']) fail('积分不足');
    add_points($me, -$g['points'], '兑换商品:' . $g['goods_name']);
    $S['points_orders'][] = ['member_id' => (int) $me, 'goods_id' => $g['goods_id'], 'name' => arg($R, 'point_buyertruename'),
        'mobile' => arg($R, 'point_buyermobile'), 'time' => now()];
    save();
    ok(['member_points' => (string) $S['members'][$me]['member_points']]);
};

/** Changes the member's points and logs it. */
function add_points($member, $points, $desc) {
    global $S;
    $S['members'][$member]['member_points'] += $points;
    $S['points_log'][] = ['member_id' => (int) $member, 'pl_points' => $points, 'pl_desc' => $desc, 'addtime' => now()];
}
