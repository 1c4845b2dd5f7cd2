/*
 * Runs a Lua script stored in the app config, through LuaJ, to work out item prices and deal
 * discounts. A single shared instance is reached through getInstance. Each call builds fresh Lua
 * globals, runs the whole script so that its functions get defined, and then calls one named
 * function with Java objects wrapped as Lua values. Nothing is kept between calls. Any missing
 * input or script error leaves the price unchanged or makes the discount zero.
 */
package com.obnerex.patron.helpers;

import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOConfig;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.data.script.UFOScItem;
import com.obnerex.patron.data.script.UFOScMerchant;
import com.obnerex.patron.util.AppPreferences;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.Globals;

public class ScriptHelper {

    /**
     * Volatile, so that the double-checked locking in getInstance creates only one instance and
     * other threads see it fully built.
     */
    private static volatile ScriptHelper instance = null;

    public static ScriptHelper getInstance() {

        if (instance == null) {

            synchronized (ScriptHelper.class) {

                if (instance == null)
                    instance = new ScriptHelper();

            }

        }

        return instance;
    }

    private ScriptHelper() {

    }

    // Entry point method for updating price
    public void updateItemPrice(UFOScItem item) {

        // If the merchant is missing or is not a Merchant, no script runs and the item is left as
        // it is.
        if(item.getMerchant() != null && item.getMerchant() instanceof Merchant)
            luaUpdateItemPrice((Merchant) item.getMerchant(), item);

    }

    // Runs the configured Lua script's updateItem function and returns the
    // item price afterwards
    private long luaUpdateItemPrice(Merchant merchant, UFOScItem item) {

        // Starts from the current price, so a missing config, an empty script or a LuaError
        // returns the price unchanged.
        long newItemPrice = item.getPrice();

        UFOConfig config = AppPreferences.getInstance().getConfig();

        if(config != null) {

            String script = config.getScript();

            if(!TextUtils.isEmpty(script)) {

                try {

                    UFOScMerchant ufoMerchant = new UFOScMerchant(merchant);

                    // Fresh standard globals on every call, so no state left by the script in an
                    // earlier call carries over.
                    Globals globals = org.luaj.vm2.lib.jse.JsePlatform.standardGlobals();
                    globals.load(script).call();

                    globals.get("updateItem")
                            .invoke(new org.luaj.vm2.LuaValue[] { org.luaj.vm2.LuaInteger.valueOf(1),
                            org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce(AppPreferences.getInstance().getAccount()),
                            org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce(ufoMerchant),
                            org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce(item) });

                    // The script changes the price on the coerced Java item itself, so the price
                    // is read back only after the call.
                    newItemPrice = item.getPrice();

                } catch (LuaError e) {
                    e.printStackTrace();
                }


            }


        }

        return newItemPrice;
    }

    // Runs the configured script's getdeal function and returns the discount
    public long getDealDiscount(UFOOrder order, UFODeal deal) {

        Account mAccount = AppPreferences.getInstance().getAccount();
        UFOConfig mConfig = AppPreferences.getInstance().getConfig();

        if (mConfig != null) {
            String script = mConfig.getScript();

            if (mAccount != null && deal != null) {
                if (script != null) {

                    Globals globals = org.luaj.vm2.lib.jse.JsePlatform.standardGlobals();
                    try {
                        globals.load(script).call();

                        // arg(1) is the first value the function returns, and its discount field
                        // is read as a long.
                        long discount = globals.get("getdeal")
                                .invoke(new org.luaj.vm2.LuaValue[]{
                                        org.luaj.vm2.LuaValue.valueOf(2),
                                        org.luaj.vm2.LuaValue.valueOf(9),
                                        org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce(mAccount),
                                        org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce(order),
                                        org.luaj.vm2.lib.jse.CoerceJavaToLua.coerce(deal)})
                                .arg(1).get("discount").tolong();
                        Log.e("UFOScriptHelpers", "Deal value - " + discount);

                        return discount;
                    } catch (LuaError e) {
                        // Every error is logged here and the method falls through to return zero.
                        Log.e("script error: ", e.getMessage());
                    } catch (Exception e) {
                        Log.e("script error: ", e.getMessage());
                    }

                }
            }

        }

        return 0;
    }

}
