/*
 * Turns a budget report into chart data: category lists split by the sign of their totals, with
 * each item given a percentage share of its side and a color, and with child categories folded
 * under matching top-level groups. buildSummary sorts the report's lists in place with
 * amountComparator and sums the two sides. It then walks categories and parent categories with
 * running color counters, and finally mergeSmallSlices attaches children to groups. Positive
 * totals go to the expense side and seriesColors; zero or negative totals go to the income side
 * and fallbackColors. The rest supplies display names and a flat, indexed catalog of icon names.
 */
package app.util;

import android.graphics.Color;

import app.model.BudgetReport;
import app.model.CategoryStats;
import app.res.ResourceIds2;

import com.jalralio.accountbook.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ChartUtils {
    /**
     * Palette for positive-total items, picked by a running index modulo its 17 entries, so the
     * eighteenth item reuses the first color.
     */
    public static final int[] seriesColors = new int[] {
            Color.rgb(77, 166, 217),
            Color.rgb(78, 206, 209),
            Color.rgb(42, 142, 130),
            Color.rgb(0, 128, 128),
            Color.rgb(1, 152, 225),
            Color.rgb(252, 181, 20),
            Color.rgb(205, 92, 92),
            Color.rgb(178, 114, 166),
            Color.rgb(206, 204, 21),
            Color.rgb(238, 154, 73),
            Color.rgb(205, 103, 127),
            Color.rgb(220, 162, 205),
            Color.rgb(222, 133, 177),
            Color.rgb(14, 191, 233),
            Color.rgb(212, 73, 66),
            Color.rgb(245, 77, 112),
            Color.rgb(255, 127, 80)
    };

    /**
     * The same 17 colors in another order, used for zero or negative totals so the two sides start
     * on different colors.
     */
    public static final int[] fallbackColors = new int[] {
            Color.rgb(205, 92, 92),
            Color.rgb(252, 181, 20),
            Color.rgb(178, 114, 166),
            Color.rgb(206, 204, 21),
            Color.rgb(238, 154, 73),
            Color.rgb(205, 103, 127),
            Color.rgb(220, 162, 205),
            Color.rgb(222, 133, 177),
            Color.rgb(77, 166, 217),
            Color.rgb(78, 206, 209),
            Color.rgb(42, 142, 130),
            Color.rgb(0, 128, 128),
            Color.rgb(1, 152, 225),
            Color.rgb(14, 191, 233),
            Color.rgb(212, 73, 66),
            Color.rgb(245, 77, 112),
            Color.rgb(255, 127, 80)
    };

    /**
     * Result holder: the items lists hold the report's categories, and the slices lists hold
     * parent entries plus any items left ungrouped; the totals are the raw sums, the income one
     * zero or negative.
     */
    public static class Summary {
        public ArrayList expenseItems = new ArrayList();
        public ArrayList incomeItems = new ArrayList();
        public ArrayList expenseSlices = new ArrayList();
        public ArrayList incomeSlices = new ArrayList();

        public double expenseTotal = 0;
        public double incomeTotal = 0;
    }

    public static Summary buildSummary(BudgetReport stats) {
        double expenseTotal = 0;
        double incomeTotal = 0;
        ArrayList expenseTotals = new ArrayList();
        ArrayList incomeTotals = new ArrayList();
        ArrayList expenseEntries = new ArrayList();
        ArrayList incomeEntries = new ArrayList();

        if (stats != null) {
            // Sorting changes the caller's report lists, and it runs first so that colors are
            // handed out in order of size.
            Collections.sort(stats.categories, amountComparator);
            Collections.sort(stats.categoryParents, amountComparator);

            for (CategoryStats item : (List<CategoryStats>) stats.categories) {
                // Only stats.categories feed the totals; parent entries are not summed. Zero
                // totals go to the income sum.
                if (item.total > 0) {
                    expenseTotal += item.total;
                } else {
                    incomeTotal += item.total;
                }
            }

            // Both loops share these counters, so parent entries continue the color sequence after
            // the categories instead of restarting it.
            int expenseIndex = 0;
            int incomeIndex = 0;

            if (AppUtils.sizeOf(stats.categories) > 0) {
                for (int i = 0; i < stats.categories.size(); i += 1) {
                    CategoryStats item = (CategoryStats) stats.categories.get(i);
                    item.entries = new ArrayList();

                    if (item.total > 0) {
                        expenseTotals.add(item);
                        // Share of its side in percent: totals 30 and 10 give expenseTotal 40, so
                        // 30 maps to 75 and 10 maps to 25; abs drops the sign.
                        item.balance = (float) (Math.abs(item.total * 100 / expenseTotal));
                        // The color is stored in count; consecutive items on each side get
                        // consecutive palette entries.
                        item.count = seriesColors[expenseIndex % seriesColors.length];
                        expenseIndex += 1;
                    } else {
                        incomeTotals.add(item);
                        // Income totals are zero or negative, so abs turns -20 out of -80 into 25.
                        // A zero total while incomeTotal is also 0 divides 0 by 0 and yields NaN.
                        item.balance = (float) (Math.abs(item.total * 100 / incomeTotal));
                        item.count = fallbackColors[incomeIndex % fallbackColors.length];
                        incomeIndex += 1;
                    }
                }
            }

            if (AppUtils.sizeOf(stats.categoryParents) > 0) {
                for (int i = 0; i < stats.categoryParents.size(); i += 1) {
                    CategoryStats item = (CategoryStats) stats.categoryParents.get(i);
                    item.entries = new ArrayList();

                    if (item.total > 0) {
                        expenseEntries.add(item);
                        // Parent shares are measured against the totals summed from
                        // stats.categories.
                        item.balance = (float) (Math.abs(item.total * 100 / expenseTotal));
                        item.count = seriesColors[expenseIndex % seriesColors.length];
                        expenseIndex += 1;
                    } else {
                        incomeEntries.add(item);
                        item.balance = (float) (Math.abs(item.total * 100 / incomeTotal));
                        item.count = fallbackColors[incomeIndex % fallbackColors.length];
                        incomeIndex += 1;
                    }
                }
            }

            // Runs after every item has its share and color, and adds ungrouped items to the
            // slices lists.
            mergeSmallSlices(expenseTotals, expenseEntries);
            mergeSmallSlices(incomeTotals, incomeEntries);
        }

        Summary summary = new Summary();
        summary.expenseItems = expenseTotals;
        summary.expenseSlices = expenseEntries;
        summary.incomeItems = incomeTotals;
        summary.incomeSlices = incomeEntries;
        summary.expenseTotal = expenseTotal;
        summary.incomeTotal = incomeTotal;
        return summary;
    }

    // Attaches each item to a matching top-level group of the same sign; items without a match become groups themselves.
    private static void mergeSmallSlices(ArrayList items, ArrayList groups) {
        for (CategoryStats item : (ArrayList<CategoryStats>) items) {
            // Reset first, so a flag left over from an earlier call does not count as a match.
            item.active = false;

            for (CategoryStats group : (ArrayList<CategoryStats>) groups) {
                // An uncategorized item (id 0) skips every group, so it is always appended as a
                // group of its own.
                if (item.category.id == 0) {
                    continue;
                }

                // Match rules: the group is top-level (parentId -1) and the item is not, both have
                // the same custom flag, the group id equals the item's parent id ignoring sign or
                // the two ids are equal, and both totals fall on the same side of zero.
                if (group.category.parentId == -1 &&
                    item.category.parentId != -1 &&
                    group.category.custom == item.category.custom &&
                    (Math.abs(group.category.id) == Math.abs(item.category.parentId) || group.category.id == item.category.id) &&
                    (group.total < 0 ? 1 : 0) == (item.total < 0 ? 1 : 0)) {
                    group.entries.add(item);
                    item.active = true;
                    // Only the first matching group receives the item.
                    break;
                }
            }

            if (!item.active) {
                // Appended after the inner loop has finished, so later items are also compared
                // against it.
                groups.add(item);
            }
        }

        // Sorted again so appended items take their place by size.
        Collections.sort(groups, amountComparator);
    }

    public static String categoryName(CategoryStats item, BaseActivity self) {
        if (item == null || item.category == null) {
            // self is used only for id 0, so it may be null for any other item.
            return "??";
        } else if (item.category.id == 0) {
            return self.resolveString(ResourceIds2.label_uncategorized);
        } else {
            return item.category.name;
        }
    }

    /**
     * Orders by descending absolute total. Equal totals compare as 0. Totals that differ but have
     * the same magnitude, such as 5 and -5, also compare as 0.
     */
    public static Comparator<CategoryStats> amountComparator = new Comparator<CategoryStats>() {
        public int compare(CategoryStats left, CategoryStats right) {
            if (left.total == right.total) {
                return 0;
            }
            // Arguments are swapped in Double.compare so larger magnitudes come first: -50 sorts
            // before 20, and 20 before 5.
            return Double.compare(Math.abs(right.total), Math.abs(left.total));
        }
    };

    /**
     * Seven groups of icon names; their flat order across groups defines the indexes used by
     * iconNameAt, and the first group alone serves randomIconName.
     */
    public static final String[][] iconNames = new String[][] {
        new String[] { "flag", "cube", "ball", "bookmark", "christmas_star", "electric_2", "heart", "infinite", "king", "layers", "leaf_1", "leaf", "medicine_ball", "night", "paperclip", "pin_alt", "pin", "play", "power_switch", "puzzle", "pyramids", "quill", "quotation", "shell", "snail", "snowfall", "star", "sun", "water_2", "yoga_ball", "atom" },
        new String[] { "apple", "banana", "beverage", "baguette", "bowl_alt_1", "burger_alt_2", "candy_alt", "chef_hat_alt_2", "chicken_roast", "coffe_cup", "cupcake_alt", "cupcake", "cutlery_alt", "cutlery", "drink", "egg", "fresh_juice", "ice_cream", "meat", "orange", "pizza", "scale_machine", "wine_glass_1" },
        new String[] { "bat", "bone", "butterfly", "cactus_1", "camel", "cat", "cloud", "cow", "dolphin", "dove", "fishbowl", "flower_alt", "forrest_alt_2", "frog", "gorilla", "jellyfish", "koala", "mashroom", "rabbit", "tree_alt_3", "tree_alt", "trees_alt_5", "trees_alt_6" },
        new String[] { "dues", "bill_2", "bill_repeat", "bill", "creditcard_2", "food_market_2", "food_market", "health", "injection", "injury", "disabled", "tooth", "clipboard_alt", "child", "donation", "graduate", "education_book_2", "education_book", "fun_2", "fun", "invitation", "MASK" },
        new String[] { "bath_tub_1", "anchor", "bag_1", "balloon", "baloon_alt", "bed_6", "bot", "brain", "briefcase", "broom", "cabinet", "candle_alt_1", "castle_alt_7", "cellphone", "chair_4", "clothing", "cosmetics_2", "cosmetics", "cup", "direction", "door", "dress_2", "electric", "elegant_table_4", "flask", "glass", "glasses_1", "gold_bar", "hat", "heating", "high_hell_3", "home_alt_6", "idea", "internet_2", "internet", "ladder", "lamp_2", "lock", "lolipop", "magic_wand", "medal", "medicine_bottole", "megaphone", "mic", "mirror", "mountains_1", "pencil", "phone_old", "pumpkin", "refrigerator", "rent", "rocket", "rook", "shoe", "skull_mask", "sock", "sofa_1", "sport", "tie", "traffic_light", "trainers", "trolley_cart", "tv", "wage", "washing_machine", "water", "wedding_song", "sell" },
        new String[] { "fly", "ambulance", "car_alt_1", "car", "delivery", "fuel_truck", "helicopter", "bi_cycle", "kayak", "scooter", "ship", "bus", "route", "yacht" },
        new String[] { "factory", "backhoe", "bulldozer", "drill", "hammer_alt", "helmet", "house_repair_2", "house_repair", "paint_bucket", "screw_alt", "shovel", "toolbox", "trowel_alt", "truck_alt", "whellbarrow", "wrench" }
    };

    /**
     * Total number of names across all groups, summed once when the class loads; the block below
     * must stay after iconNames, because static initializers run in textual order and would
     * otherwise read a null array.
     */
    public static final int iconCount;
    static {
        int count = 0;
        for (int i = 0; i < iconNames.length; i += 1) {
            count += iconNames[i].length;
        }
        iconCount = count;
    }

    public static String iconNameAt(int index) {
        int offset = index;
        for (int i = 0; i < iconNames.length; i += 1) {
            String[] names = iconNames[i];
            // The index is flattened across groups: the first group has 31 names, so index 30 is
            // "atom" and index 31 moves to the next group as offset 0, "apple".
            if (offset < names.length) {
                return names[offset];
            }
            offset -= names.length;
        }
        // Indexes at or past iconCount end here with an empty string; a negative index is not
        // caught, and the array access throws.
        return "";
    }

    public static String randomIconName(int seed) {
        String[] names = iconNames[0];
        // A negative seed picks an index at random; otherwise the seed is used modulo 31, so 40
        // gives 9, which is "layers".
        int index = seed < 0 ? (int) (Math.random() * names.length) : Math.abs(seed);
        return names[index % names.length];
    }
}
