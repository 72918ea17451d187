// Stand-in for an obfuscated Baidu map SDK internal that com.baidu.mapapi.MapActivity names (its map manager); nothing sets one here.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

final class d {
    a c_2 = new a(this);
    e e_2 = new e();

    static final class a {
        final d this$0;

        a(d outer) {
            this.this$0 = outer;
        }

        void a() {
        }

        void b() {
        }
    }

    static final class e {
        List<U> f = new ArrayList<U>();
        GlobalStore g;
    }
}
