<?php
// Cart, checkout, orders, reviews, refunds, complaints, and the Alipay page's stand-in.

$STATE_DESC = [0 => '已取消', 10 => '待付款', 20 => '待发货', 30 => '待收货', 40 => '交易完成'];

function money($v) {
    return number_format($v, 2, '.', '');
}

/** The member's cart lines, grouped by store. */
$routes['member_cart/cart_list'] = function ($R) {
    global $S;
    $me = member($R);
    $stores = [];
    $sum = 0;
    foreach ($S['cart'] as $c) {
        if ((string) $c['member_id'] !== (string) $me) continue;
        $g = $S['goods'][$c['goods_id']];
        $sid = $g['store_id'];
        $stores[$sid] = $stores[$sid] ?? ['store_id' => (string) $sid, 'store_name' => $S['stores'][$sid]['store_name'], 'store_goods_num' => 0, 'store_goods_sum' => 0, 'cart' => []];
        $stores[$sid]['cart'][] = ['cart_id' => (string) $c['cart_id'], 'goods_id' => (string) $g['goods_id'], 'goods_name' => $g['goods_name'],
            'goods_price' => $g['goods_price'], 'goods_num' => (string) $c['goods_num'], 'goods_image_url' => img($g['images'][0])];
        $stores[$sid]['store_goods_num'] += $c['goods_num'];
        $stores[$sid]['store_goods_sum'] += $g['goods_price'] * $c['goods_num'];
        $sum += $g['goods_price'] * $c['goods_num'];
    }
    foreach ($stores as &$s) $s['store_goods_sum'] = money($s['store_goods_sum']);
    ok(['sum' => round($sum, 2), 'cart_list' => array_values($stores)]);
};

/** The index of the member's cart line, or a refusal. */
function cart_line($me, $id) {
    global $S;
    foreach ($S['cart'] as $i => $c) if ((string) $c['cart_id'] === (string) $id && (string) $c['member_id'] === (string) $me) return $i;
    fail('购物车中没有该商品');
}

$routes['member_cart/cart_edit_quantity'] = function ($R) {
    global $S;
    $i = cart_line(member($R), arg($R, 'cart_id'));
    $qty = (int) arg($R, 'quantity');
    if ($qty < 1) fail('数量至少为1');
    if ($qty > $S['goods'][$S['cart'][$i]['goods_id']]['goods_storage']) fail('库存不足');
    $S['cart'][$i]['goods_num'] = $qty;
    save();
    ok(['quantity' => (string) $qty]);
};

$routes['member_cart/cart_del'] = function ($R) {
    global $S;
    $me = member($R);
    $ids = array_filter(explode('|', arg($R, 'cart_ids')), 'strlen');
    $S['cart'] = array_values(array_filter($S['cart'], fn($c) => !((string) $c['member_id'] === (string) $me && in_array((string) $c['cart_id'], $ids, true))));
    save();
    ok(['cart_ids' => arg($R, 'cart_ids')]);
};

/** The cart lines named by "cart_id|num," pairs, grouped by store; each store's order pays 10 freight below 99, and
 * every store carries the checkout's sum of those as shop_freight_total. */
function checkout($me, $R) {
    global $S;
    $stores = [];
    foreach (array_filter(explode(',', arg($R, 'cart_id')), 'strlen') as $pair) {
        [$cid, $num] = array_pad(explode('|', $pair), 2, 0);
        $c = $S['cart'][cart_line($me, $cid)];
        $g = $S['goods'][$c['goods_id']];
        $num = max(1, (int) $num);
        if ($g['goods_state'] != 1) fail($g['goods_name'] . '已下架');
        if ($num > $g['goods_storage']) fail($g['goods_name'] . '库存不足');
        $sid = $g['store_id'];
        $stores[$sid] = $stores[$sid] ?? ['store_id' => (string) $sid, 'store_name' => $S['stores'][$sid]['store_name'], 'goods_list' => [], 'total' => 0];
        $stores[$sid]['goods_list'][] = ['cart_id' => $c['cart_id'], 'goods_id' => (string) $g['goods_id'], 'goods_name' => $g['goods_name'],
            'goods_price' => $g['goods_price'], 'goods_num' => (string) $num, 'goods_total' => money($g['goods_price'] * $num),
            'goods_image_url' => img($g['images'][0])];
        $stores[$sid]['total'] += $g['goods_price'] * $num;
    }
    if (!$stores) fail('请选择要结算的商品');
    foreach ($stores as &$s) {
        $s['store_goods_total'] = money($s['total']);
        $s['freight'] = $s['total'] >= 99 ? 0 : 10;
    }
    $freight_total = money(array_sum(array_column($stores, 'freight')));
    foreach ($stores as &$s) $s['shop_freight_total'] = $freight_total;
    return $stores;
}

$routes['member_buy/buy_step1'] = function ($R) {
    global $S;
    $me = member($R);
    $stores = checkout($me, $R);
    $datas = ['store_cart_list' => array_map(fn($s) => array_diff_key($s, ['total' => 0, 'freight' => 0]), $stores),
        'available_predeposit' => (float) $S['members'][$me]['available_predeposit']];
    $address = reciver_info($me);
    if (!($address instanceof stdClass)) $datas['address_info'] = $address;
    ok($datas);
};

$routes['member_buy/buy_step2'] = function ($R) {
    global $S;
    $me = member($R);
    $stores = checkout($me, $R);
    $address = null;
    foreach ($S['addresses'] as $a) if ((string) $a['address_id'] === arg($R, 'address_id') && (string) $a['member_id'] === (string) $me) $address = $a;
    if (!$address) fail('请填写收货地址');
    $online = arg($R, 'pay_name') === 'online';
    $pay_sn = date('YmdHis') . sprintf('%04d', count($S['orders']) + 1);
    $balance = $online && arg($R, 'pd_pay') === '1' ? (float) $S['members'][$me]['available_predeposit'] : 0;
    $paid_all = true;
    foreach ($stores as $s) {
        $amount = $s['total'] + $s['freight'];
        $pd = min($balance, $amount);
        $balance -= $pd;
        $id = next_id('orders');
        $goods = [];
        foreach ($s['goods_list'] as $line) {
            $S['goods'][$line['goods_id']]['goods_storage'] -= $line['goods_num'];
            $S['goods'][$line['goods_id']]['goods_salenum'] += $line['goods_num'];
            $goods[] = ['rec_id' => next_id('order_goods'), 'goods_id' => (int) $line['goods_id'], 'goods_name' => $line['goods_name'],
                'goods_price' => $line['goods_price'], 'goods_num' => (int) $line['goods_num'], 'goods_image' => $S['goods'][$line['goods_id']]['images'][0],
                'goods_pay_price' => $line['goods_total'], 'refund' => 0];
        }
        $state = !$online || $pd >= $amount ? 20 : 10;
        $paid_all = $paid_all && $state == 20;
        $S['orders'][] = ['order_id' => $id, 'order_sn' => $pay_sn . $id, 'pay_sn' => $pay_sn, 'buyer_id' => (int) $me,
            'store_id' => (int) $s['store_id'], 'goods' => $goods, 'goods_amount' => money($s['total']), 'shipping_fee' => money($s['freight']),
            'order_amount' => money($amount), 'pd_amount' => money($pd), 'payment_code' => $online ? 'online' : 'offline',
            'order_state' => $state, 'add_time' => now(), 'address' => $address, 'evaluation_state' => 0, 'lock' => 0];
    }
    if ($online && arg($R, 'pd_pay') === '1') $S['members'][$me]['available_predeposit'] = money($balance);
    $lines = array_merge(...array_map(fn($s) => array_column($s['goods_list'], 'cart_id'), array_values($stores)));
    $S['cart'] = array_values(array_filter($S['cart'], fn($c) => !in_array($c['cart_id'], $lines)));
    save();
    ok(['pay_sn' => ['pay_sn' => $pay_sn, 'pay_status' => $online && $paid_all ? '1' : '0']]);
};

/** What the buyer may do with an order now. */
function order_row($o) {
    global $S, $STATE_DESC;
    $st = $o['order_state'];
    $store = $S['stores'][$o['store_id']];
    return ['order_id' => (string) $o['order_id'], 'order_sn' => $o['order_sn'], 'pay_sn' => $o['pay_sn'], 'store_id' => (string) $o['store_id'],
        'store_name' => $store['store_name'], 'state_desc' => $STATE_DESC[$st], 'goods_amount' => $o['goods_amount'],
        'order_amount' => $o['order_amount'], 'shipping_fee' => $o['shipping_fee'], 'add_time' => $o['add_time'],
        'payment_name' => $o['payment_code'] === 'online' ? '在线付款' : '货到付款',
        'if_cancel' => !$o['lock'] && ($st == 10 || ($st == 20 && $o['payment_code'] === 'offline')),
        'if_refund_cancel' => !$o['lock'] && $st == 20 && $o['payment_code'] === 'online',
        'if_receive' => !$o['lock'] && $st == 30, 'if_evaluation' => $st == 40 && !$o['evaluation_state'],
        'if_complain' => $st >= 20, 'if_lock' => (bool) $o['lock'],
        'extend_order_goods' => array_map(fn($g) => ['order_id' => (string) $o['order_id'], 'rec_id' => (string) $g['rec_id'],
            'goods_id' => (string) $g['goods_id'], 'goods_name' => $g['goods_name'], 'goods_price' => $g['goods_price'],
            'goods_num' => (string) $g['goods_num'], 'goods_image_url' => img($g['goods_image']), 'goods_pay_price' => $g['goods_pay_price'],
            'refund' => !$o['lock'] && $st >= 30 && !$g['refund'] ? '1' : '0'], $o['goods'])];
}

/** The member's order, or a refusal. */
function my_order($me, $id) {
    global $S;
    foreach ($S['orders'] as $i => $o) if ((string) $o['order_id'] === (string) $id && (string) $o['buyer_id'] === (string) $me) return $i;
    fail('订单不存在');
}

// Orders grouped by payment, newest first; state_type filters, order_sn searches.
$routes['member_order/order_list'] = function ($R) {
    global $S;
    $me = member($R);
    $test = ['state_new' => fn($o) => $o['order_state'] == 10, 'state_pay' => fn($o) => $o['order_state'] == 20,
        'state_send' => fn($o) => $o['order_state'] == 30, 'state_noeval' => fn($o) => $o['order_state'] == 40 && !$o['evaluation_state'],
        'state_success' => fn($o) => $o['order_state'] == 40][arg($R, 'state_type')] ?? fn($o) => true;
    $groups = [];
    foreach (array_reverse($S['orders']) as $o) {
        if ((string) $o['buyer_id'] !== (string) $me || !$test($o)) continue;
        if (arg($R, 'order_sn') !== '' && strpos($o['order_sn'], arg($R, 'order_sn')) === false) continue;
        $groups[$o['pay_sn']] = $groups[$o['pay_sn']] ?? ['pay_sn' => $o['pay_sn'], 'pay_amount' => 0, 'order_list' => []];
        $groups[$o['pay_sn']]['order_list'][] = order_row($o);
        if ($o['order_state'] == 10) $groups[$o['pay_sn']]['pay_amount'] += $o['order_amount'] - $o['pd_amount'];
    }
    foreach ($groups as &$g) $g['pay_amount'] = money($g['pay_amount']);
    ok(['order_group_list' => page_of($groups, $R)]);
};

$routes['member_order/order_detail'] = function ($R) {
    global $S;
    $o = $S['orders'][my_order(member($R), arg($R, 'order_id'))];
    $a = $o['address'];
    ok(['order_detail' => order_row($o) + ['store_info' => ['store_presales' => $S['stores'][$o['store_id']]['store_presales'] ?? null],
        'reciver_info' => ['true_name' => $a['true_name'], 'phone' => $a['mob_phone'], 'address' => $a['area_info'] . ' ' . $a['address']]]]);
};

$routes['member_order/order_cancel'] = function ($R) {
    global $S;
    $me = member($R);
    $i = my_order($me, arg($R, 'order_id'));
    if (!order_row($S['orders'][$i])['if_cancel']) fail('该订单不能取消');
    $S['orders'][$i]['order_state'] = 0;
    $S['members'][$me]['available_predeposit'] = money($S['members'][$me]['available_predeposit'] + $S['orders'][$i]['pd_amount']);
    foreach ($S['orders'][$i]['goods'] as $g) $S['goods'][$g['goods_id']]['goods_storage'] += $g['goods_num'];
    save();
    ok(['order_id' => arg($R, 'order_id')]);
};

$routes['member_order/order_receive'] = function ($R) {
    global $S;
    $i = my_order(member($R), arg($R, 'order_id'));
    if (!order_row($S['orders'][$i])['if_receive']) fail('该订单不能确认收货');
    $S['orders'][$i]['order_state'] = 40;
    save();
    ok(['order_id' => arg($R, 'order_id')]);
};

$routes['member_order/order_goods_evaluate'] = function ($R) {
    global $S;
    $o = $S['orders'][my_order(member($R), arg($R, 'order_id'))];
    if ($o['order_state'] != 40) fail('订单未完成');
    if ($o['evaluation_state']) ok(['order_id' => (string) $o['order_id']]);
    ok(['goods_list' => order_row($o)['extend_order_goods']]);
};

// goodsid_and_content: "goods_id|text@goods_id|text@"
$routes['member_order/add_evaluate'] = function ($R) {
    global $S;
    $me = member($R);
    $i = my_order($me, arg($R, 'order_id'));
    if ($S['orders'][$i]['order_state'] != 40 || $S['orders'][$i]['evaluation_state']) fail('该订单不能评价');
    $ids = array_column($S['orders'][$i]['goods'], 'goods_id');
    foreach (array_filter(explode('@', arg($R, 'goodsid_and_content')), 'strlen') as $part) {
        [$gid, $text] = array_pad(explode('|', $part, 2), 2, '');
        if (!in_array((int) $gid, $ids) || trim($text) === '') continue;
        $S['goods'][$gid]['evals'][] = ['member_id' => (int) $me, 'content' => trim($text), 'time' => now()];
    }
    $S['orders'][$i]['evaluation_state'] = 1;
    save();
    ok(['order_id' => arg($R, 'order_id')]);
};

// A refund of one goods line: if_submit 0 reads it, 1 asks for it (at most what was paid for it).
$routes['member_order/add_refund'] = function ($R) {
    global $S;
    $me = member($R);
    $i = my_order($me, arg($R, 'order_id'));
    $o = $S['orders'][$i];
    $k = array_search(arg($R, 'goods_id'), array_map('strval', array_column($o['goods'], 'rec_id')), true);
    if ($k === false || order_row($o)['extend_order_goods'][$k]['refund'] !== '1') fail('该商品不能申请退款');
    $g = $o['goods'][$k];
    if (arg($R, 'if_submit') !== '1') {
        ok(['order' => ['order_sn' => $o['order_sn'], 'store_info' => ['store_presales' => $S['stores'][$o['store_id']]['store_presales'] ?? null]],
            'goods' => ['goods_name' => $g['goods_name'], 'goods_price' => $g['goods_price'], 'goods_num' => $g['goods_num'], 'goods_pay_price' => $g['goods_pay_price']]]);
    }
    $amount = (float) arg($R, 'refund_amount');
    $num = (int) arg($R, 'goods_num');
    if ($amount <= 0 || $amount > (float) $g['goods_pay_price']) ok(['status' => '0'], ['msg' => '退款金额不能超过实付金额']);
    if ($num < 1 || $num > $g['goods_num']) ok(['status' => '0'], ['msg' => '退货数量不正确']);
    if (arg($R, 'buyer_message') === '') ok(['status' => '0'], ['msg' => '请填写退款原因']);
    $S['orders'][$i]['goods'][$k]['refund'] = 1;
    $S['refunds'][] = ['order_id' => $o['order_id'], 'rec_id' => $g['rec_id'], 'refund_amount' => money($amount), 'goods_num' => $num,
        'refund_type' => arg($R, 'refund_type'), 'buyer_message' => arg($R, 'buyer_message'), 'time' => now()];
    save();
    ok(['status' => '1'], ['msg' => '退款申请已提交']);
};

// A refund of a whole paid order before it is shipped; the order is locked while it is handled.
$routes['member_order/add_refund_all'] = function ($R) {
    global $S;
    $i = my_order(member($R), arg($R, 'order_id'));
    $o = $S['orders'][$i];
    if (!order_row($o)['if_refund_cancel']) fail('该订单不能申请退款');
    if (arg($R, 'if_submit') !== '1') ok(['order' => ['order_sn' => $o['order_sn'], 'order_amount' => $o['order_amount']]]);
    if (arg($R, 'buyer_message') === '') fail('请填写退款原因');
    $S['orders'][$i]['lock'] = 1;
    $S['refunds'][] = ['order_id' => $o['order_id'], 'rec_id' => 0, 'refund_amount' => $o['order_amount'], 'goods_num' => 0,
        'refund_type' => '1', 'buyer_message' => arg($R, 'buyer_message'), 'time' => now()];
    save();
    ok(['status' => '1']);
};

$routes['member_order/complain_new'] = function ($R) {
    global $S;
    $o = $S['orders'][my_order(member($R), arg($R, 'order_id'))];
    if (!order_row($o)['if_complain']) fail('该订单不能投诉');
    ok(['order_info' => ['store_name' => $S['stores'][$o['store_id']]['store_name'], 'extend_order_goods' => order_row($o)['extend_order_goods']]]);
};

// input_goods_problem: "rec_id|text@..."; the photos come as files.
$routes['member_order/complain_save'] = function ($R) {
    global $S;
    $me = member($R);
    $o = $S['orders'][my_order($me, arg($R, 'input_order_id'))];
    if (!order_row($o)['if_complain']) ok(['status' => '0'], ['msg' => '该订单不能投诉']);
    $problems = [];
    foreach (array_filter(explode('@', arg($R, 'input_goods_problem')), 'strlen') as $part) {
        [$rec, $text] = array_pad(explode('|', $part, 2), 2, '');
        if (trim($text) !== '') $problems[$rec] = trim($text);
    }
    if (arg($R, 'input_complain_subject') === '' || !$problems) ok(['status' => '0'], ['msg' => '请选择投诉主题并填写问题']);
    $S['complaints'][] = ['order_id' => $o['order_id'], 'member_id' => (int) $me, 'subject' => arg($R, 'input_complain_subject'),
        'content' => arg($R, 'input_complain_content'), 'problems' => $problems, 'pics' => uploads(), 'time' => now()];
    save();
    ok(['status' => '1'], ['msg' => '投诉已提交']);
};

// The Alipay page's stand-in: it shows what would be paid and pays nothing.
$routes['alipay'] = function ($R) {
    header('Content-Type: text/html; charset=utf-8');
    $sn = htmlspecialchars(arg($R, 'WIDout_trade_no'));
    $fee = htmlspecialchars(arg($R, 'WIDtotal_fee'));
    echo "<html><body><h3>支付宝付款</h3><p>交易号: $sn</p><p>金额: ¥$fee</p>"
        . "<p>支付宝不可用: 这是支付页面的替身, 不能付款, 订单仍为待付款。</p></body></html>";
    exit;
};

// The shop's back office (no screen in the app): payment arriving and shipping, for tests to call.
$routes['backoffice/order_pay'] = function ($R) {
    global $S;
    foreach ($S['orders'] as $i => $o) if ((string) $o['order_id'] === arg($R, 'order_id') && $o['order_state'] == 10) $S['orders'][$i]['order_state'] = 20;
    save();
    ok(['order_id' => arg($R, 'order_id')]);
};

$routes['backoffice/order_ship'] = function ($R) {
    global $S;
    foreach ($S['orders'] as $i => $o) if ((string) $o['order_id'] === arg($R, 'order_id') && $o['order_state'] == 20) $S['orders'][$i]['order_state'] = 30;
    save();
    ok(['order_id' => arg($R, 'order_id')]);
};
