package jp.co.bririnix.ToolAdvKit;

// Each array holds the production, an empty and a test server entry.
public final class StartupUrls {
    /**
     * Both arrays share the same index order, so one index picks matching start and my-page
     * entries.
     */
    static final String[] startUrls = {
            "http://service.example/ja/index.php?branchId=OnenaiSS&leafId=Starting",
            "",
            "http://staging.example/qat_android/ja/index.php?branchId=OnenaiSS&leafId=Starting"
    };
    static final String[] myPageUrls = {
            "http://service.example/ja/index.php?branchId=User&leafId=MyPage",
            "",
            "http://staging.example/qat_android/ja/index.php?branchId=User&leafId=MyPage"
    };
}
