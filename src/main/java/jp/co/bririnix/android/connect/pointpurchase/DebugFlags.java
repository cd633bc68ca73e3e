package jp.co.bririnix.android.connect.pointpurchase;

import java.util.HashMap;

// Debug error flags of PaymentApi.buildParams (API name or status id -> Boolean); none is set
final class DebugFlags extends HashMap
{
}
