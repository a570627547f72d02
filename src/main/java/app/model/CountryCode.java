/*
 * Builds and caches a table of country entries, each with a two-letter ISO code, an English name
 * and an international dialing prefix. The constructor derives two more values from the code: a
 * display name in the default locale, and a flag emoji made of two regional indicator symbols.
 * getCountries fills one static list when it finds it empty, building each entry through the
 * constructor, then sorts it with nameComparator. The comparator orders entries by dial code as
 * text and breaks ties by localized name, so both the order and the names reflect the default
 * locale at the moment the cache is built. Later calls return the same list object without
 * rebuilding it.
 */
package app.model;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.util.AppUtils;

/**
 * Plain public fields; the constructor is the only place localizedName and flag are derived, so
 * changing isoCode afterwards leaves them stale.
 */
public class CountryCode
{
    /**
     * Two-letter country code such as "US"; the constructor passes it to Locale, which
     * canonicalizes the country to upper case, so lower-case input still yields a name and a flag.
     */
    public String           isoCode;
    /**
     * Name as written in the table below; it is stored but plays no part in sorting, which uses
     * localizedName instead.
     */
    public String           countryName;
    /**
     * International prefix kept as text with a leading "+"; the comparator sorts on this string,
     * not on its numeric value.
     */
    public String           dialCode;
    /**
     * Country name in the default locale at construction time; it stays "" when isoCode is empty,
     * and it can be set even if the flag step later fails.
     */
    public String           localizedName   = "";
    /**
     * Flag emoji of two code points; it stays "" when isoCode is empty or the conversion throws.
     */
    public String           flag            = "";

    /**
     * Shared cache filled lazily by getCountries; because it is static, every caller sees the same
     * list, and any change one caller makes is seen by all.
     */
    private static List<CountryCode> countries = new ArrayList();



    /**
     * Stores the three values, then derives localizedName and flag from isoCode; any exception
     * inside the try block is swallowed, so a bad code never makes construction fail.
     */
    public CountryCode(String isoCode, String countryName, String dialCode)
    {
        this.isoCode = isoCode;
        this.countryName = countryName;
        this.dialCode = dialCode;
        // When AppUtils.isEmpty reports the code empty, both lookups are skipped and localizedName
        // and flag keep their "" defaults.
        if (!AppUtils.isEmpty(isoCode))
        {
            try
            {
                // An empty language with a country code gives a locale whose getDisplayCountry
                // renders the country name in the JVM's default display locale.
                Locale l = new Locale("", isoCode);
                localizedName = l.getDisplayCountry();

                // map each letter of the country code to its regional indicator symbol
                String countryCode = l.getCountry();
                // 0x41 is 'A' and 0x1F1E6 is REGIONAL INDICATOR SYMBOL LETTER A, so each letter
                // keeps its offset from 'A': for "US", 'U' (0x55) gives 0x1F1E6 + 0x14 = 0x1F1FA,
                // and 'S' (0x53) gives 0x1F1E6 + 0x12 = 0x1F1F8.
                int firstChar  = Character.codePointAt(countryCode,0) - 0x41 + 0x1F1E6;
                // A code shorter than two characters throws here and is caught, leaving flag empty
                // while localizedName is already set.
                int secondChar = Character.codePointAt(countryCode,1) - 0x41 + 0x1F1E6;

                // The regional indicators lie above U+FFFF, so Character.toChars returns a
                // surrogate pair for each, and the resulting flag string is four chars long in
                // UTF-16.
                flag = new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
            }
            catch (Exception ex)
            {
            }
        }
    }



    /**
     * Returns the cached list, building and sorting it on first use; the raw List holds
     * CountryCode objects.
     */
    public static List getCountries()
    {
        // The cache is rebuilt whenever it is found empty, so a caller that clears the returned
        // list causes a full rebuild, with fresh locale lookups, on the next call.
        if (countries.size() == 0)
        {
            countries.clear();
            // Insertion order matters only as input to the sort: United States is added first, but
            // the sort places it among the other "+1" entries by its localized name.
            countries.add(new CountryCode("US", "United States", "+1"));
            countries.add(new CountryCode("AF", "Afghanistan", "+93"));
            countries.add(new CountryCode("AL", "Albania", "+355"));
            countries.add(new CountryCode("DZ", "Algeria", "+213"));
            countries.add(new CountryCode("AS", "American Samoa", "+1"));
            countries.add(new CountryCode("AD", "Andorra", "+376"));
            countries.add(new CountryCode("AO", "Angola", "+244"));
            countries.add(new CountryCode("AI", "Anguilla", "+1"));
            countries.add(new CountryCode("AG", "Antigua", "+1"));
            countries.add(new CountryCode("AR", "Argentina", "+54"));
            countries.add(new CountryCode("AM", "Armenia", "+374"));
            countries.add(new CountryCode("AW", "Aruba", "+297"));
            countries.add(new CountryCode("AU", "Australia", "+61"));
            countries.add(new CountryCode("AT", "Austria", "+43"));
            countries.add(new CountryCode("AZ", "Azerbaijan", "+994"));
            countries.add(new CountryCode("BH", "Bahrain", "+973"));
            countries.add(new CountryCode("BD", "Bangladesh", "+880"));
            countries.add(new CountryCode("BB", "Barbados", "+1"));
            countries.add(new CountryCode("BY", "Belarus", "+375"));
            countries.add(new CountryCode("BE", "Belgium", "+32"));
            countries.add(new CountryCode("BZ", "Belize", "+501"));
            countries.add(new CountryCode("BJ", "Benin", "+229"));
            countries.add(new CountryCode("BM", "Bermuda", "+1"));
            countries.add(new CountryCode("BT", "Bhutan", "+975"));
            countries.add(new CountryCode("BO", "Bolivia", "+591"));
            countries.add(new CountryCode("BA", "Bosnia and Herzegovina", "+387"));
            countries.add(new CountryCode("BW", "Botswana", "+267"));
            countries.add(new CountryCode("BR", "Brazil", "+55"));
            countries.add(new CountryCode("IO", "British Indian Ocean Territory", "+246"));
            countries.add(new CountryCode("VG", "British Virgin Islands", "+1"));
            countries.add(new CountryCode("BN", "Brunei", "+673"));
            countries.add(new CountryCode("BG", "Bulgaria", "+359"));
            countries.add(new CountryCode("BF", "Burkina Faso", "+226"));
            countries.add(new CountryCode("MM", "Burma Myanmar", "+95"));
            countries.add(new CountryCode("BI", "Burundi", "+257"));
            countries.add(new CountryCode("KH", "Cambodia", "+855"));
            countries.add(new CountryCode("CM", "Cameroon", "+237"));
            countries.add(new CountryCode("CA", "Canada", "+1"));
            countries.add(new CountryCode("CV", "Cape Verde", "+238"));
            countries.add(new CountryCode("KY", "Cayman Islands", "+1"));
            countries.add(new CountryCode("CF", "Central African Republic", "+236"));
            countries.add(new CountryCode("TD", "Chad", "+235"));
            countries.add(new CountryCode("CL", "Chile", "+56"));
            countries.add(new CountryCode("CN", "China", "+86"));
            countries.add(new CountryCode("CO", "Colombia", "+57"));
            countries.add(new CountryCode("KM", "Comoros", "+269"));
            countries.add(new CountryCode("CK", "Cook Islands", "+682"));
            countries.add(new CountryCode("CR", "Costa Rica", "+506"));
            // The escaped quote is an ordinary apostrophe inside a double-quoted Java string.
            countries.add(new CountryCode("CI", "Côte d\'Ivoire", "+225"));
            countries.add(new CountryCode("HR", "Croatia", "+385"));
            countries.add(new CountryCode("CU", "Cuba", "+53"));
            countries.add(new CountryCode("CY", "Cyprus", "+357"));
            countries.add(new CountryCode("CZ", "Czech Republic", "+420"));
            countries.add(new CountryCode("CD", "Democratic Republic of Congo", "+243"));
            countries.add(new CountryCode("DK", "Denmark", "+45"));
            countries.add(new CountryCode("DJ", "Djibouti", "+253"));
            countries.add(new CountryCode("DM", "Dominica", "+1"));
            countries.add(new CountryCode("DO", "Dominican Republic", "+1"));
            countries.add(new CountryCode("EC", "Ecuador", "+593"));
            countries.add(new CountryCode("EG", "Egypt", "+20"));
            countries.add(new CountryCode("SV", "El Salvador", "+503"));
            countries.add(new CountryCode("GQ", "Equatorial Guinea", "+240"));
            countries.add(new CountryCode("ER", "Eritrea", "+291"));
            countries.add(new CountryCode("EE", "Estonia", "+372"));
            countries.add(new CountryCode("ET", "Ethiopia", "+251"));
            countries.add(new CountryCode("FK", "Falkland Islands", "+500"));
            countries.add(new CountryCode("FO", "Faroe Islands", "+298"));
            countries.add(new CountryCode("FM", "Federated States of Micronesia", "+691"));
            countries.add(new CountryCode("FJ", "Fiji", "+679"));
            countries.add(new CountryCode("FI", "Finland", "+358"));
            countries.add(new CountryCode("FR", "France", "+33"));
            countries.add(new CountryCode("GF", "French Guiana", "+594"));
            countries.add(new CountryCode("PF", "French Polynesia", "+689"));
            countries.add(new CountryCode("GA", "Gabon", "+241"));
            countries.add(new CountryCode("GE", "Georgia", "+995"));
            countries.add(new CountryCode("DE", "Germany", "+49"));
            countries.add(new CountryCode("GH", "Ghana", "+233"));
            countries.add(new CountryCode("GI", "Gibraltar", "+350"));
            countries.add(new CountryCode("GR", "Greece", "+30"));
            countries.add(new CountryCode("GL", "Greenland", "+299"));
            countries.add(new CountryCode("GD", "Grenada", "+1"));
            countries.add(new CountryCode("GP", "Guadeloupe", "+590"));
            countries.add(new CountryCode("GU", "Guam", "+1"));
            countries.add(new CountryCode("GT", "Guatemala", "+502"));
            countries.add(new CountryCode("GN", "Guinea", "+224"));
            countries.add(new CountryCode("GW", "Guinea-Bissau", "+245"));
            countries.add(new CountryCode("GY", "Guyana", "+592"));
            countries.add(new CountryCode("HT", "Haiti", "+509"));
            countries.add(new CountryCode("HN", "Honduras", "+504"));
            countries.add(new CountryCode("HK", "Hong Kong", "+852"));
            countries.add(new CountryCode("HU", "Hungary", "+36"));
            countries.add(new CountryCode("IS", "Iceland", "+354"));
            countries.add(new CountryCode("IN", "India", "+91"));
            countries.add(new CountryCode("ID", "Indonesia", "+62"));
            countries.add(new CountryCode("IR", "Iran", "+98"));
            countries.add(new CountryCode("IQ", "Iraq", "+964"));
            countries.add(new CountryCode("IE", "Ireland", "+353"));
            countries.add(new CountryCode("IL", "Israel", "+972"));
            countries.add(new CountryCode("IT", "Italy", "+39"));
            countries.add(new CountryCode("JM", "Jamaica", "+1"));
            countries.add(new CountryCode("JP", "Japan", "+81"));
            countries.add(new CountryCode("JO", "Jordan", "+962"));
            // Kazakhstan and Russia share "+7", so their relative order comes from their localized
            // names.
            countries.add(new CountryCode("KZ", "Kazakhstan", "+7"));
            countries.add(new CountryCode("KE", "Kenya", "+254"));
            countries.add(new CountryCode("KI", "Kiribati", "+686"));
            countries.add(new CountryCode("XK", "Kosovo", "+383"));
            countries.add(new CountryCode("KW", "Kuwait", "+965"));
            countries.add(new CountryCode("KG", "Kyrgyzstan", "+996"));
            countries.add(new CountryCode("LA", "Laos", "+856"));
            countries.add(new CountryCode("LV", "Latvia", "+371"));
            countries.add(new CountryCode("LB", "Lebanon", "+961"));
            countries.add(new CountryCode("LS", "Lesotho", "+266"));
            countries.add(new CountryCode("LR", "Liberia", "+231"));
            countries.add(new CountryCode("LY", "Libya", "+218"));
            countries.add(new CountryCode("LI", "Liechtenstein", "+423"));
            countries.add(new CountryCode("LT", "Lithuania", "+370"));
            countries.add(new CountryCode("LU", "Luxembourg", "+352"));
            countries.add(new CountryCode("MO", "Macau", "+853"));
            countries.add(new CountryCode("MK", "Macedonia", "+389"));
            countries.add(new CountryCode("MG", "Madagascar", "+261"));
            countries.add(new CountryCode("MW", "Malawi", "+265"));
            countries.add(new CountryCode("MY", "Malaysia", "+60"));
            countries.add(new CountryCode("MV", "Maldives", "+960"));
            countries.add(new CountryCode("ML", "Mali", "+223"));
            countries.add(new CountryCode("MT", "Malta", "+356"));
            countries.add(new CountryCode("MH", "Marshall Islands", "+692"));
            countries.add(new CountryCode("MQ", "Martinique", "+596"));
            countries.add(new CountryCode("MR", "Mauritania", "+222"));
            countries.add(new CountryCode("MU", "Mauritius", "+230"));
            // Mayotte shares "+262" with Réunion, another tie broken by localized name.
            countries.add(new CountryCode("YT", "Mayotte", "+262"));
            countries.add(new CountryCode("MX", "Mexico", "+52"));
            countries.add(new CountryCode("MD", "Moldova", "+373"));
            countries.add(new CountryCode("MC", "Monaco", "+377"));
            countries.add(new CountryCode("MN", "Mongolia", "+976"));
            countries.add(new CountryCode("ME", "Montenegro", "+382"));
            countries.add(new CountryCode("MS", "Montserrat", "+1"));
            countries.add(new CountryCode("MA", "Morocco", "+212"));
            countries.add(new CountryCode("MZ", "Mozambique", "+258"));
            countries.add(new CountryCode("NA", "Namibia", "+264"));
            countries.add(new CountryCode("NR", "Nauru", "+674"));
            countries.add(new CountryCode("NP", "Nepal", "+977"));
            countries.add(new CountryCode("NL", "Netherlands", "+31"));
            countries.add(new CountryCode("AN", "Netherlands Antilles", "+599"));
            countries.add(new CountryCode("NC", "New Caledonia", "+687"));
            countries.add(new CountryCode("NZ", "New Zealand", "+64"));
            countries.add(new CountryCode("NI", "Nicaragua", "+505"));
            countries.add(new CountryCode("NE", "Niger", "+227"));
            countries.add(new CountryCode("NG", "Nigeria", "+234"));
            countries.add(new CountryCode("NU", "Niue", "+683"));
            countries.add(new CountryCode("NF", "Norfolk Island", "+672"));
            countries.add(new CountryCode("KP", "North Korea", "+850"));
            countries.add(new CountryCode("MP", "Northern Mariana Islands", "+1"));
            countries.add(new CountryCode("NO", "Norway", "+47"));
            countries.add(new CountryCode("OM", "Oman", "+968"));
            countries.add(new CountryCode("PK", "Pakistan", "+92"));
            countries.add(new CountryCode("PW", "Palau", "+680"));
            countries.add(new CountryCode("PS", "Palestine", "+970"));
            countries.add(new CountryCode("PA", "Panama", "+507"));
            countries.add(new CountryCode("PG", "Papua New Guinea", "+675"));
            countries.add(new CountryCode("PY", "Paraguay", "+595"));
            countries.add(new CountryCode("PE", "Peru", "+51"));
            countries.add(new CountryCode("PH", "Philippines", "+63"));
            countries.add(new CountryCode("PL", "Poland", "+48"));
            countries.add(new CountryCode("PT", "Portugal", "+351"));
            countries.add(new CountryCode("PR", "Puerto Rico", "+1"));
            countries.add(new CountryCode("QA", "Qatar", "+974"));
            countries.add(new CountryCode("CG", "Republic of the Congo", "+242"));
            countries.add(new CountryCode("RE", "Réunion", "+262"));
            countries.add(new CountryCode("RO", "Romania", "+40"));
            countries.add(new CountryCode("RU", "Russia", "+7"));
            countries.add(new CountryCode("RW", "Rwanda", "+250"));
            countries.add(new CountryCode("BL", "Saint Barthélemy", "+590"));
            countries.add(new CountryCode("SH", "Saint Helena", "+290"));
            countries.add(new CountryCode("KN", "Saint Kitts and Nevis", "+1"));
            countries.add(new CountryCode("MF", "Saint Martin", "+590"));
            countries.add(new CountryCode("PM", "Saint Pierre and Miquelon", "+508"));
            countries.add(new CountryCode("VC", "Saint Vincent and the Grenadines", "+1"));
            countries.add(new CountryCode("WS", "Samoa", "+685"));
            countries.add(new CountryCode("SM", "San Marino", "+378"));
            countries.add(new CountryCode("ST", "São Tomé and Príncipe", "+239"));
            countries.add(new CountryCode("SA", "Saudi Arabia", "+966"));
            countries.add(new CountryCode("SN", "Senegal", "+221"));
            countries.add(new CountryCode("RS", "Serbia", "+381"));
            countries.add(new CountryCode("SC", "Seychelles", "+248"));
            countries.add(new CountryCode("SL", "Sierra Leone", "+232"));
            countries.add(new CountryCode("SG", "Singapore", "+65"));
            countries.add(new CountryCode("SK", "Slovakia", "+421"));
            countries.add(new CountryCode("SI", "Slovenia", "+386"));
            countries.add(new CountryCode("SB", "Solomon Islands", "+677"));
            countries.add(new CountryCode("SO", "Somalia", "+252"));
            countries.add(new CountryCode("ZA", "South Africa", "+27"));
            countries.add(new CountryCode("KR", "South Korea", "+82"));
            countries.add(new CountryCode("ES", "Spain", "+34"));
            countries.add(new CountryCode("LK", "Sri Lanka", "+94"));
            countries.add(new CountryCode("LC", "St. Lucia", "+1"));
            countries.add(new CountryCode("SD", "Sudan", "+249"));
            countries.add(new CountryCode("SR", "Suriname", "+597"));
            countries.add(new CountryCode("SZ", "Swaziland", "+268"));
            countries.add(new CountryCode("SE", "Sweden", "+46"));
            countries.add(new CountryCode("CH", "Switzerland", "+41"));
            countries.add(new CountryCode("SY", "Syria", "+963"));
            countries.add(new CountryCode("TW", "Taiwan", "+886"));
            countries.add(new CountryCode("TJ", "Tajikistan", "+992"));
            countries.add(new CountryCode("TZ", "Tanzania", "+255"));
            countries.add(new CountryCode("TH", "Thailand", "+66"));
            countries.add(new CountryCode("BS", "The Bahamas", "+1"));
            countries.add(new CountryCode("GM", "The Gambia", "+220"));
            countries.add(new CountryCode("TL", "Timor-Leste", "+670"));
            countries.add(new CountryCode("TG", "Togo", "+228"));
            countries.add(new CountryCode("TK", "Tokelau", "+690"));
            countries.add(new CountryCode("TO", "Tonga", "+676"));
            countries.add(new CountryCode("TT", "Trinidad and Tobago", "+1"));
            countries.add(new CountryCode("TN", "Tunisia", "+216"));
            countries.add(new CountryCode("TR", "Turkey", "+90"));
            countries.add(new CountryCode("TM", "Turkmenistan", "+993"));
            countries.add(new CountryCode("TC", "Turks and Caicos Islands", "+1"));
            countries.add(new CountryCode("TV", "Tuvalu", "+688"));
            countries.add(new CountryCode("UG", "Uganda", "+256"));
            countries.add(new CountryCode("UA", "Ukraine", "+380"));
            countries.add(new CountryCode("AE", "United Arab Emirates", "+971"));
            countries.add(new CountryCode("GB", "United Kingdom", "+44"));
            countries.add(new CountryCode("UY", "Uruguay", "+598"));
            countries.add(new CountryCode("VI", "US Virgin Islands", "+1"));
            countries.add(new CountryCode("UZ", "Uzbekistan", "+998"));
            countries.add(new CountryCode("VU", "Vanuatu", "+678"));
            // Vatican City shares "+39" with Italy and is placed next to it by localized name.
            countries.add(new CountryCode("VA", "Vatican City", "+39"));
            countries.add(new CountryCode("VE", "Venezuela", "+58"));
            countries.add(new CountryCode("VN", "Vietnam", "+84"));
            countries.add(new CountryCode("WF", "Wallis and Futuna", "+681"));
            countries.add(new CountryCode("YE", "Yemen", "+967"));
            countries.add(new CountryCode("ZM", "Zambia", "+260"));
            countries.add(new CountryCode("ZW", "Zimbabwe", "+263"));
            // Sorting runs only after every entry is built, because the comparator needs each
            // localizedName; Collections.sort is stable, so entries the comparator calls equal
            // keep their insertion order.
            Collections.sort(countries, nameComparator);
        }

        // The shared list itself is returned, not a copy, so a caller should reorder or edit it
        // only if every other caller is meant to see that change.
        return countries;
    }



    /**
     * Raw Comparator over CountryCode that sorts ascending by dial code as a string, then by
     * localized name when the dial codes match.
     */
    private static Comparator nameComparator = new Comparator()
    {
        // Created on the first comparison and then reused, so it keeps the default locale of that
        // moment; changing the default later does not affect it.
        private Collator collator = null;

        public int compare(Object o1, Object o2)
        {
            // Casts both arguments, so comparing anything other than a CountryCode throws
            // ClassCastException.
            return compareCountries((CountryCode) o1, (CountryCode) o2);
        }

        // The collator compares character by character, so dial codes order as text: "+213" sorts
        // before "+27" because '1' precedes '7' at the third character, and "+690" sorts before
        // "+7" because '6' precedes '7'.
        public int compareCountries(CountryCode c1, CountryCode c2)
        {
            if (collator == null)
            {
                collator = Collator.getInstance(Locale.getDefault());
                // PRIMARY strength also ignores accent differences, so "Réunion" and "Reunion"
                // compare equal.
                collator.setStrength(Collator.PRIMARY); // ignore case
            }

            // If either dial code is null the result is 1, which treats c1 as the greater of the
            // two.
            if ((c1.dialCode != null) && (c2.dialCode != null))
            {
                // Equal codes, such as the many "+1" entries, go to the name tie-break.
                if (c1.dialCode.equals(c2.dialCode))
                {
                    // Only c1's localized name is checked; when it is empty, control falls to the
                    // dial-code comparison below, which returns 0 for these equal codes.
                    if (!AppUtils.isEmpty(c1.localizedName))
                    {
                        // This is a primary-strength name comparison, so in an English locale
                        // "Canada" sorts before "United States" within "+1".
                        return collator.compare(c1.localizedName, c2.localizedName);
                    }
                }

                // For different codes, this gives the string order of the two prefixes.
                return collator.compare(c1.dialCode, c2.dialCode);
            }
            else
                return 1;
        }
    };
}
