// Stand-in for the phone's billing service, which is not rebuilt here. It charges nothing and
// answers unpaid; only a test's own call to setPaid makes it answer paid.
public final class BillingService {
    private static boolean paid;

    static void setPaid(boolean answer) {
        paid = answer;
    }

    // 扣费，返回是否已付费
    public static boolean charge() {
        return paid;
    }
}
