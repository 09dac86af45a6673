/*
 * Keeps a fixed table of broadcast channel lists, one constant per country plus two generic
 * fallbacks, each holding Mux entries tagged with a delivery system. A static block indexes the
 * country constants by their two- and three-letter ISO codes, and fromCode looks a code up in that
 * index. detect tries the SIM's country first, then the device locale's country, and otherwise
 * returns the generic 8 MHz list. getChannels filters a constant's list down to the delivery
 * systems a caller has, and getMissingSystems reports which systems the list uses that the caller
 * lacks. No state changes after class initialization.
 */
package info.welbedor.aerialtv.channel;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.common.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static info.welbedor.aerialtv.dvbservice.DeliverySystem.DVBT;
import static info.welbedor.aerialtv.dvbservice.DeliverySystem.DVBT2;
import static java.util.Arrays.asList;

/**
 * Each constant owns one list of Mux entries; the order written in a list is the order getChannels
 * returns, because filtering walks the list front to back and keeps survivors in place. The same
 * frequency may appear twice with different delivery systems, and each copy is a separate entry
 * that is kept or dropped on its own.
 */
public enum Country {
  /**
   * Country constants take a Locale, used for both the lookup keys and the display name, and a
   * fixed-size list from asList. Here new Locale("no","NO") gives the keys "no" and "nor", so
   * fromCode("NO") or fromCode("nor") both return this constant.
   */
  NORWAY(new Locale("no","NO"),asList(
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT)
  )),
  BELGIUM(new Locale("fr","BE"),asList(
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(834, 8, DVBT)
  )),
  /**
   * Several frequencies here are listed twice, once as DVBT and once as DVBT2; for 498 with
   * systems {DVBT, DVBT2} getChannels returns both entries, and with only {DVBT} it returns just
   * one. The first eight entries use create with full figures such as 177500000 and 7000000 rather
   * than createMhz, since those centres are not whole multiples of 1000000 the way every createMhz
   * figure in this table is.
   */
  FINLAND(new Locale("fi","FI"), asList(
      Mux.create( 177500000, 7000000, DVBT2),
      Mux.create( 184500000, 7000000, DVBT2),
      Mux.create( 191500000, 7000000, DVBT2),
      Mux.create( 198500000, 7000000, DVBT2),
      Mux.create( 205500000, 7000000, DVBT2),
      Mux.create( 212500000, 7000000, DVBT2),
      Mux.create( 219500000, 7000000, DVBT2),
      Mux.create( 226500000, 7000000, DVBT2),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(498, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(514, 8, DVBT2),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT2),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(546, 8, DVBT2),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT2),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT2),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(594, 8, DVBT2),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT2),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT2),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT2),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT2),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT2),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(698, 8, DVBT2),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT)
  )),
  /**
   * Entries need not lie on one regular step; this list is kept exactly as written and no code
   * here sorts or checks it.
   */
  HONG_KONG(new Locale("zh","HK"), asList(
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(628, 8, DVBT),
      Mux.createMhz(650, 8, DVBT)
  )),
  /**
   * Every entry here is DVBT2, so getChannels with only {DVBT} returns an empty list, and
   * getMissingSystems({DVBT}) returns {DVBT2}.
   */
  RUSSIA(new Locale("ru","RU"), asList(
      Mux.createMhz(178, 8, DVBT2),
      Mux.createMhz(186, 8, DVBT2),
      Mux.createMhz(194, 8, DVBT2),
      Mux.createMhz(202, 8, DVBT2),
      Mux.createMhz(210, 8, DVBT2),
      Mux.createMhz(218, 8, DVBT2),
      Mux.createMhz(226, 8, DVBT2),
      Mux.createMhz(474, 8, DVBT2),
      Mux.createMhz(482, 8, DVBT2),
      Mux.createMhz(490, 8, DVBT2),
      Mux.createMhz(498, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT2),
      Mux.createMhz(514, 8, DVBT2),
      Mux.createMhz(522, 8, DVBT2),
      Mux.createMhz(530, 8, DVBT2),
      Mux.createMhz(538, 8, DVBT2),
      Mux.createMhz(546, 8, DVBT2),
      Mux.createMhz(554, 8, DVBT2),
      Mux.createMhz(562, 8, DVBT2),
      Mux.createMhz(570, 8, DVBT2),
      Mux.createMhz(578, 8, DVBT2),
      Mux.createMhz(586, 8, DVBT2),
      Mux.createMhz(594, 8, DVBT2),
      Mux.createMhz(602, 8, DVBT2),
      Mux.createMhz(610, 8, DVBT2),
      Mux.createMhz(618, 8, DVBT2),
      Mux.createMhz(626, 8, DVBT2),
      Mux.createMhz(634, 8, DVBT2),
      Mux.createMhz(642, 8, DVBT2),
      Mux.createMhz(650, 8, DVBT2),
      Mux.createMhz(658, 8, DVBT2),
      Mux.createMhz(666, 8, DVBT2),
      Mux.createMhz(674, 8, DVBT2),
      Mux.createMhz(682, 8, DVBT2),
      Mux.createMhz(690, 8, DVBT2),
      Mux.createMhz(698, 8, DVBT2),
      Mux.createMhz(706, 8, DVBT2),
      Mux.createMhz(714, 8, DVBT2),
      Mux.createMhz(722, 8, DVBT2),
      Mux.createMhz(730, 8, DVBT2),
      Mux.createMhz(738, 8, DVBT2),
      Mux.createMhz(746, 8, DVBT2),
      Mux.createMhz(754, 8, DVBT2),
      Mux.createMhz(762, 8, DVBT2),
      Mux.createMhz(770, 8, DVBT2),
      Mux.createMhz(778, 8, DVBT2),
      Mux.createMhz(786, 8, DVBT2),
      Mux.createMhz(794, 8, DVBT2),
      Mux.createMhz(802, 8, DVBT2),
      Mux.createMhz(810, 8, DVBT2),
      Mux.createMhz(818, 8, DVBT2),
      Mux.createMhz(826, 8, DVBT2),
      Mux.createMhz(834, 8, DVBT2),
      Mux.createMhz(842, 8, DVBT2),
      Mux.createMhz(850, 8, DVBT2),
      Mux.createMhz(858, 8, DVBT2)
  )),
  /**
   * Uses a width figure of 6 rather than the 8 used by most constants, with centres spaced 6 apart
   * from 533 to 593.
   */
  TAIWAN(new Locale("zh","TW"), asList(
      Mux.createMhz(533, 6, DVBT),
      Mux.createMhz(539, 6, DVBT),
      Mux.createMhz(545, 6, DVBT),
      Mux.createMhz(551, 6, DVBT),
      Mux.createMhz(557, 6, DVBT),
      Mux.createMhz(563, 6, DVBT),
      Mux.createMhz(569, 6, DVBT),
      Mux.createMhz(575, 6, DVBT),
      Mux.createMhz(581, 6, DVBT),
      Mux.createMhz(587, 6, DVBT),
      Mux.createMhz(593, 6, DVBT)
  )),
  PORTUGAL(new Locale("pt","PT"), asList(
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(754, 8, DVBT)
  )),
  DENMARK(new Locale("da","DK"), asList(
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT)
  )),
  LITHUANIA(new Locale("lt","LT"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT),
      Mux.createMhz(794, 8, DVBT),
      Mux.createMhz(802, 8, DVBT),
      Mux.createMhz(810, 8, DVBT),
      Mux.createMhz(818, 8, DVBT),
      Mux.createMhz(826, 8, DVBT)
  )),
  /**
   * Mixes one create entry in full figures with createMhz entries, so a single list can hold both
   * forms; filtering treats them alike, looking only at deliverySystem.
   */
  LUXEMBOURG(new Locale("fr","LU"), asList(
      Mux.create( 191500000, 7000000, DVBT),
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(522, 8, DVBT)
  )),
  CROATIA(new Locale("hr","HR"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(850, 8, DVBT)
  )),
  LATVIA(new Locale("lv","LV"), asList(
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(834, 8, DVBT)
  )),
  FRANCE(new Locale("fr","FR"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT)
  )),
  NEW_ZEALAND(new Locale("en","NZ"), asList(
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(778, 8, DVBT)
  )),
  HUNGARY(new Locale("hu","HU"), asList(
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(786, 8, DVBT),
      Mux.createMhz(794, 8, DVBT),
      Mux.createMhz(802, 8, DVBT),
      Mux.createMhz(810, 8, DVBT),
      Mux.createMhz(818, 8, DVBT),
      Mux.createMhz(826, 8, DVBT),
      Mux.createMhz(842, 8, DVBT),
      Mux.createMhz(850, 8, DVBT),
      Mux.createMhz(858, 8, DVBT)
  )),
  /**
   * Begins with six create entries, all DVBT2, so a caller with only DVBT support loses those and
   * the DVBT2 half of each paired frequency that follows.
   */
  SWEDEN(new Locale("sv","SE"), asList(
      Mux.create( 177500000, 7000000, DVBT2),
      Mux.create( 184500000, 7000000, DVBT2),
      Mux.create( 191500000, 7000000, DVBT2),
      Mux.create( 198500000, 7000000, DVBT2),
      Mux.create( 205500000, 7000000, DVBT2),
      Mux.create( 212500000, 7000000, DVBT2),
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(482, 8, DVBT2),
      Mux.createMhz(490, 8, DVBT2),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(514, 8, DVBT2),
      Mux.createMhz(522, 8, DVBT2),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(530, 8, DVBT2),
      Mux.createMhz(538, 8, DVBT2),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(546, 8, DVBT2),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(562, 8, DVBT2),
      Mux.createMhz(570, 8, DVBT2),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(578, 8, DVBT2),
      Mux.createMhz(586, 8, DVBT2),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(594, 8, DVBT2),
      Mux.createMhz(602, 8, DVBT2),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(610, 8, DVBT2),
      Mux.createMhz(618, 8, DVBT2),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT2),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT2),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT2),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT2),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(666, 8, DVBT2),
      Mux.createMhz(674, 8, DVBT2),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(682, 8, DVBT2),
      Mux.createMhz(690, 8, DVBT2),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(698, 8, DVBT2),
      Mux.createMhz(706, 8, DVBT2),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(714, 8, DVBT2),
      Mux.createMhz(722, 8, DVBT2),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(730, 8, DVBT2),
      Mux.createMhz(738, 8, DVBT2),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(746, 8, DVBT2),
      Mux.createMhz(754, 8, DVBT2),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(762, 8, DVBT2),
      Mux.createMhz(770, 8, DVBT2),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(778, 8, DVBT2),
      Mux.createMhz(786, 8, DVBT2),
      Mux.createMhz(786, 8, DVBT)
  )),
  UGANDA(new Locale("lg","UG"), asList(
      Mux.createMhz(474, 8, DVBT2),
      Mux.createMhz(594, 8, DVBT2),
      Mux.createMhz(714, 8, DVBT2),
      Mux.createMhz(730, 8, DVBT2)
  )),
  SLOVENIA(new Locale("sl","SI"), asList(
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(602, 8, DVBT)
  )),
  /**
   * Pairs such as 474 DVBT2 and 474 DVBT are written in either order; getChannels keeps that
   * written order, so the order within a pair differs between frequencies.
   */
  UNITED_KINGDOM(new Locale("en","GB"), asList(
      Mux.createMhz(474, 8, DVBT2),
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(482, 8, DVBT2),
      Mux.createMhz(490, 8, DVBT2),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(498, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT2),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(530, 8, DVBT2),
      Mux.createMhz(538, 8, DVBT2),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(546, 8, DVBT2),
      Mux.createMhz(554, 8, DVBT2),
      Mux.createMhz(562, 8, DVBT2),
      Mux.createMhz(570, 8, DVBT2),
      Mux.createMhz(618, 8, DVBT2),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT2),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT2),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT2),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT2),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(682, 8, DVBT2),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(698, 8, DVBT2),
      Mux.createMhz(706, 8, DVBT2),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(714, 8, DVBT2),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(730, 8, DVBT2),
      Mux.createMhz(738, 8, DVBT2),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(746, 8, DVBT2),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(762, 8, DVBT2),
      Mux.createMhz(770, 8, DVBT2),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT2),
      Mux.createMhz(786, 8, DVBT)
  )),
  SLOVAKIA(new Locale("sk","SK"), asList(
      Mux.createMhz(306, 8, DVBT),
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT)
  )),
  KENYA(new Locale("sw","KE"), asList(
      Mux.createMhz(474, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT2),
      Mux.createMhz(514, 8, DVBT2),
      Mux.createMhz(522, 8, DVBT2),
      Mux.createMhz(530, 8, DVBT2),
      Mux.createMhz(562, 8, DVBT2),
      Mux.createMhz(570, 8, DVBT2),
      Mux.createMhz(578, 8, DVBT2),
      Mux.createMhz(586, 8, DVBT2),
      Mux.createMhz(602, 8, DVBT2),
      Mux.createMhz(852, 8, DVBT2)
  )),
  IRELAND(new Locale("ga","IE"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT)
  )),
  ESTONIA(new Locale("et","EE"), asList(
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT2),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT2),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT2),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT2),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT2)
  )),
  ANDORRA(new Locale("ca","AD"), asList(
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(666, 8, DVBT)
  )),
  ISRAEL(new Locale("iw","IL"), asList(
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(538, 8, DVBT)
  )),
  SWITZERLAND(new Locale("fr","CH"), asList(
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT),
      Mux.createMhz(794, 8, DVBT),
      Mux.createMhz(802, 8, DVBT),
      Mux.createMhz(818, 8, DVBT),
      Mux.createMhz(826, 8, DVBT),
      Mux.createMhz(834, 8, DVBT),
      Mux.createMhz(842, 8, DVBT),
      Mux.createMhz(850, 8, DVBT)
  )),
  IRAN(new Locale("fa","IR"), asList(
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(650, 8, DVBT)
  )),
  ICELAND(new Locale("is","IS"), asList(
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(794, 8, DVBT),
      Mux.createMhz(802, 8, DVBT),
      Mux.createMhz(818, 8, DVBT)
  )),
  GREECE(new Locale("el","GR"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(738, 8, DVBT)
  )),
  /**
   * The first eight entries use the same create figures as the other lists that use them, but
   * tagged DVBT rather than DVBT2.
   */
  ITALY(new Locale("it","IT"), asList(
      Mux.create( 177500000, 7000000, DVBT),
      Mux.create( 184500000, 7000000, DVBT),
      Mux.create( 191500000, 7000000, DVBT),
      Mux.create( 198500000, 7000000, DVBT),
      Mux.create( 205500000, 7000000, DVBT),
      Mux.create( 212500000, 7000000, DVBT),
      Mux.create( 219500000, 7000000, DVBT),
      Mux.create( 226500000, 7000000, DVBT),
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT),
      Mux.createMhz(794, 8, DVBT),
      Mux.createMhz(802, 8, DVBT),
      Mux.createMhz(810, 8, DVBT),
      Mux.createMhz(818, 8, DVBT),
      Mux.createMhz(826, 8, DVBT),
      Mux.createMhz(834, 8, DVBT),
      Mux.createMhz(842, 8, DVBT),
      Mux.createMhz(850, 8, DVBT),
      Mux.createMhz(858, 8, DVBT)
  )),
  /**
   * Uses width 6 with DVBT2 only, so a DVBT-only caller gets an empty list here.
   */
  COLOMBIA(new Locale("es","CO"), asList(
      Mux.createMhz(473, 6, DVBT2),
      Mux.createMhz(479, 6, DVBT2),
      Mux.createMhz(485, 6, DVBT2),
      Mux.createMhz(491, 6, DVBT2),
      Mux.createMhz(551, 6, DVBT2),
      Mux.createMhz(557, 6, DVBT2)
  )),
  SPAIN(new Locale("ca","ES"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT),
      Mux.createMhz(794, 8, DVBT),
      Mux.createMhz(802, 8, DVBT),
      Mux.createMhz(810, 8, DVBT),
      Mux.createMhz(818, 8, DVBT),
      Mux.createMhz(826, 8, DVBT),
      Mux.createMhz(834, 8, DVBT),
      Mux.createMhz(842, 8, DVBT),
      Mux.createMhz(850, 8, DVBT),
      Mux.createMhz(858, 8, DVBT)
  )),
  AUSTRIA(new Locale("de","AT"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT),
      Mux.createMhz(794, 8, DVBT),
      Mux.createMhz(802, 8, DVBT),
      Mux.createMhz(810, 8, DVBT),
      Mux.createMhz(826, 8, DVBT),
      Mux.createMhz(834, 8, DVBT),
      Mux.createMhz(842, 8, DVBT),
      Mux.createMhz(850, 8, DVBT),
      Mux.createMhz(858, 8, DVBT)
  )),
  /**
   * Every entry uses create with a width figure of 7000000 and DVBT, covering both the low group
   * from 177500000 to 226500000 and a higher group from 529500000 upward.
   */
  AUSTRALIA(new Locale("en","AU"), asList(
      Mux.create( 177500000, 7000000, DVBT),
      Mux.create( 184500000, 7000000, DVBT),
      Mux.create( 191500000, 7000000, DVBT),
      Mux.create( 198500000, 7000000, DVBT),
      Mux.create( 205500000, 7000000, DVBT),
      Mux.create( 212500000, 7000000, DVBT),
      Mux.create( 219500000, 7000000, DVBT),
      Mux.create( 226500000, 7000000, DVBT),
      Mux.create( 529500000, 7000000, DVBT),
      Mux.create( 534500000, 7000000, DVBT),
      Mux.create( 536500000, 7000000, DVBT),
      Mux.create( 543500000, 7000000, DVBT),
      Mux.create( 550500000, 7000000, DVBT),
      Mux.create( 555500000, 7000000, DVBT),
      Mux.create( 557500000, 7000000, DVBT),
      Mux.create( 564500000, 7000000, DVBT),
      Mux.create( 571500000, 7000000, DVBT),
      Mux.create( 572500000, 7000000, DVBT),
      Mux.create( 576500000, 7000000, DVBT),
      Mux.create( 578500000, 7000000, DVBT),
      Mux.create( 585500000, 7000000, DVBT),
      Mux.create( 592500000, 7000000, DVBT),
      Mux.create( 599500000, 7000000, DVBT),
      Mux.create( 606500000, 7000000, DVBT),
      Mux.create( 613500000, 7000000, DVBT),
      Mux.create( 618500000, 7000000, DVBT),
      Mux.create( 620500000, 7000000, DVBT),
      Mux.create( 627500000, 7000000, DVBT),
      Mux.create( 634500000, 7000000, DVBT),
      Mux.create( 641500000, 7000000, DVBT),
      Mux.create( 648500000, 7000000, DVBT),
      Mux.create( 655500000, 7000000, DVBT),
      Mux.create( 662500000, 7000000, DVBT),
      Mux.create( 669500000, 7000000, DVBT),
      Mux.create( 676500000, 7000000, DVBT),
      Mux.create( 683500000, 7000000, DVBT),
      Mux.create( 690500000, 7000000, DVBT),
      Mux.create( 697500000, 7000000, DVBT),
      Mux.create( 704500000, 7000000, DVBT),
      Mux.create( 709500000, 7000000, DVBT),
      Mux.create( 711500000, 7000000, DVBT),
      Mux.create( 725500000, 7000000, DVBT),
      Mux.create( 730500000, 7000000, DVBT),
      Mux.create( 732500000, 7000000, DVBT),
      Mux.create( 746500000, 7000000, DVBT),
      Mux.create( 753500000, 7000000, DVBT),
      Mux.create( 760500000, 7000000, DVBT),
      Mux.create( 767500000, 7000000, DVBT),
      Mux.create( 774500000, 7000000, DVBT),
      Mux.create( 781500000, 7000000, DVBT),
      Mux.create( 788500000, 7000000, DVBT),
      Mux.create( 795500000, 7000000, DVBT),
      Mux.create( 809500000, 7000000, DVBT)
  )),
  ALAND_ISLANDS(new Locale("sv","AX"), asList(
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(586, 8, DVBT)
  )),
  CZECH_REPUBLIC(new Locale("cs","CZ"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(650, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(778, 8, DVBT),
      Mux.createMhz(786, 8, DVBT)
  )),
  VIETNAM(new Locale("vi","VN"), asList(
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(634, 8, DVBT)
  )),
  POLAND(new Locale("pl","PL"), asList(
      Mux.create( 191500000, 7000000, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(634, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(802, 8, DVBT),
      Mux.createMhz(818, 8, DVBT)
  )),
  NETHERLANDS(new Locale("nl","NL"), asList(
      Mux.createMhz(474, 8, DVBT),
      Mux.createMhz(482, 8, DVBT),
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(498, 8, DVBT),
      Mux.createMhz(506, 8, DVBT),
      Mux.createMhz(514, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(530, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(546, 8, DVBT),
      Mux.createMhz(554, 8, DVBT),
      Mux.createMhz(562, 8, DVBT),
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(578, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(658, 8, DVBT),
      Mux.createMhz(666, 8, DVBT),
      Mux.createMhz(674, 8, DVBT),
      Mux.createMhz(682, 8, DVBT),
      Mux.createMhz(690, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(706, 8, DVBT),
      Mux.createMhz(714, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(738, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(770, 8, DVBT),
      Mux.createMhz(786, 8, DVBT)
  )),
  SERBIA(new Locale("sr","RS"), asList(
      Mux.createMhz(482, 8, DVBT2),
      Mux.createMhz(498, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT2),
      Mux.createMhz(530, 8, DVBT2),
      Mux.createMhz(538, 8, DVBT2),
      Mux.createMhz(546, 8, DVBT2),
      Mux.createMhz(554, 8, DVBT2),
      Mux.createMhz(562, 8, DVBT2),
      Mux.createMhz(578, 8, DVBT2),
      Mux.createMhz(586, 8, DVBT2),
      Mux.createMhz(602, 8, DVBT2),
      Mux.createMhz(626, 8, DVBT2),
      Mux.createMhz(634, 8, DVBT2),
      Mux.createMhz(650, 8, DVBT2),
      Mux.createMhz(666, 8, DVBT2),
      Mux.createMhz(746, 8, DVBT2)
  )),
  /**
   * The list is kept in written order, including its last entry, because filterChannels never
   * sorts.
   */
  ROMANIA(new Locale("ro","RO"), asList(
      Mux.createMhz(474, 8, DVBT2),
      Mux.createMhz(482, 8, DVBT2),
      Mux.createMhz(490, 8, DVBT2),
      Mux.createMhz(506, 8, DVBT2),
      Mux.createMhz(514, 8, DVBT2),
      Mux.createMhz(530, 8, DVBT2),
      Mux.createMhz(546, 8, DVBT2),
      Mux.createMhz(562, 8, DVBT2),
      Mux.createMhz(570, 8, DVBT2),
      Mux.createMhz(578, 8, DVBT2),
      Mux.createMhz(594, 8, DVBT2),
      Mux.createMhz(602, 8, DVBT2),
      Mux.createMhz(618, 8, DVBT2),
      Mux.createMhz(626, 8, DVBT2),
      Mux.createMhz(642, 8, DVBT2),
      Mux.createMhz(634, 8, DVBT2),
      Mux.createMhz(650, 8, DVBT2),
      Mux.createMhz(658, 8, DVBT2),
      Mux.createMhz(666, 8, DVBT2),
      Mux.createMhz(682, 8, DVBT2),
      Mux.createMhz(690, 8, DVBT2),
      Mux.createMhz(256, 8, DVBT2)
  )),
  UKRAINE(new Locale("uk","UA"), asList(
      Mux.createMhz(570, 8, DVBT),
      Mux.createMhz(594, 8, DVBT),
      Mux.createMhz(610, 8, DVBT),
      Mux.createMhz(618, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(730, 8, DVBT),
      Mux.createMhz(746, 8, DVBT),
      Mux.createMhz(754, 8, DVBT),
      Mux.createMhz(786, 8, DVBT),
      Mux.createMhz(794, 8, DVBT)
  )),
  BULGARIA(new Locale("bg","BG"), asList(
      Mux.createMhz(490, 8, DVBT),
      Mux.createMhz(522, 8, DVBT),
      Mux.createMhz(538, 8, DVBT),
      Mux.createMhz(586, 8, DVBT),
      Mux.createMhz(602, 8, DVBT),
      Mux.createMhz(642, 8, DVBT),
      Mux.createMhz(626, 8, DVBT),
      Mux.createMhz(698, 8, DVBT),
      Mux.createMhz(722, 8, DVBT),
      Mux.createMhz(762, 8, DVBT),
      Mux.createMhz(818, 8, DVBT)
  )),
  /**
   * Built by ArrayUtils.concat over two createUhfRange calls that differ only in delivery system,
   * so the same 21 to 60 arguments are given once for DVBT and once for DVBT2 instead of writing
   * each entry out.
   */
  GERMANY(new Locale("de","DE"), ArrayUtils.concat(
      Mux.createUhfRange(21, 60, DVBT),
      Mux.createUhfRange(21, 60, DVBT2)
  )),
  /**
   * A generic list, not a country: it has no locale, so the static block skips it and fromCode can
   * never return it, and its display name comes from a string resource. The 474 and 858 bounds
   * match the first and last 8-wide figures used in the country lists above, such as RUSSIA's;
   * detect returns this constant when no country is found.
   */
  _ALL_8_MHZ(false, R.string.tuning_map_8mhz, ArrayUtils.concat(
      Mux.createRange(474, 858, 8, 8, DVBT),
      Mux.createRange(474, 858, 8, 8, DVBT2)
  )),
  /**
   * The 6-wide generic list, built for DVBT only; like _ALL_8_MHZ it is reachable only by naming
   * the constant, never through fromCode.
   */
  _ALL_6_MHZ(false, R.string.tuning_map_6mhz, Mux.createRange(473, 611, 6, 6, DVBT)),
  /**
   * The semicolon closes the constant list; it is required because fields and methods follow.
   */
  ;

  /**
   * Maps lowercase ISO country codes to constants; filled once during class initialization and
   * only read afterwards, through fromCode.
   */
  private static Map<String,Country> countriesByCode = new HashMap<>();
  static {
    // Runs after every constant has been built, since enum constants are initialised before the
    // class's static blocks in declaration order; values() therefore sees every entry with its
    // locale already set.
    for (Country country : Country.values()) {
      // Skips the generic constants, whose locale is null, so they never get a code key.
      if (country.locale != null) {
        // Stores the three-letter code, for example "DEU" becomes "deu" for GERMANY, so detect's
        // locale path, which passes getISO3Country output, can find a match. getISO3Country throws
        // MissingResourceException for a country with no three-letter code, so every locale added
        // here needs one or class initialization fails.
        countriesByCode.put(country.locale.getISO3Country().toLowerCase(), country);
        // Stores the two-letter code as well, for example "de", so a SIM country ISO such as "de"
        // matches. If two constants shared a code, the later one in declaration order would
        // replace the earlier in the map.
        countriesByCode.put(country.locale.getCountry().toLowerCase(), country);
      }
    }
  }

  /**
   * Accepts either code length in any letter case; returns null for a code with no constant, such
   * as "us" or "usa", and throws NullPointerException if countryCode is null.
   */
  public static Country fromCode(String countryCode) {
    // Lowercases the argument to match the keys, which were lowercased the same way when stored.
    return countriesByCode.get(countryCode.toLowerCase());
  }

  /**
   * Null only for the generic constants; when set it supplies both the lookup keys and the display
   * name.
   */
  private final Locale locale;
  /**
   * True for every constant built with a locale and false for the two generic lists, as set by the
   * constructors.
   */
  public final boolean countrySpecific;
  /**
   * Boxed so that null can mean no resource; set only by the constructor for the generic lists.
   */
  private final Integer nameResId;
  /**
   * The list passed in at construction; it is never handed out directly, since getChannels always
   * returns a new filtered list.
   */
  private final List<Mux> channels;

  /**
   * Constructor for real countries: the display name comes from the locale, so nameResId stays
   * null.
   */
  Country(Locale locale, List<Mux> channels) {
    this.countrySpecific = true;
    this.locale = locale;
    this.channels = channels;
    this.nameResId = null;
  }

  /**
   * Constructor for the generic lists: with no locale the constant gets no fromCode key and its
   * name must come from nameResId, which the int parameter always fills.
   */
  Country(boolean countrySpecific, int nameResId, List<Mux> channels) {
    this.countrySpecific = countrySpecific;
    this.locale = null;
    this.nameResId = nameResId;
    this.channels = channels;
  }

  /**
   * Prefers the locale, so for country constants the resources argument is not used;
   * getDisplayCountry names the country in the device's default language, for example "Norway"
   * under an English default.
   */
  public String getDisplayName(Resources resources) {
    if (locale != null) return locale.getDisplayCountry();
    // Reached only when both locale and nameResId are null, which neither constructor does for the
    // constants declared here.
    if (nameResId == null) throw new IllegalStateException();
    // Looks up the string resource passed to the second constructor, such as
    // R.string.tuning_map_8mhz.
    return resources.getString(nameResId);
  }

  /**
   * Returns a new list each call, so callers may add or remove items without changing the table,
   * though the Mux objects in it are the same instances held by the constant.
   */
  public ArrayList<Mux> getChannels(Set<DeliverySystem> systems) {
    return filterChannels(channels, systems);
  }

  /**
   * Collects each delivery system that appears in this constant's list but not in detectedSystems.
   * For FINLAND with detectedSystems {DVBT} the result is {DVBT2}; for NORWAY it is empty, because
   * NORWAY lists only DVBT.
   */
  public Set<DeliverySystem> getMissingSystems(Set<DeliverySystem> detectedSystems) {
    Set<DeliverySystem> systems = new HashSet<>();
    // Walks the whole list; a system used by many entries is added once because the result is a
    // set. An empty detectedSystems yields every system the list uses.
    for (Mux mux : channels)
      if (!detectedSystems.contains(mux.deliverySystem))
        systems.add(mux.deliverySystem);

    // Returns a new HashSet, so its iteration order carries no meaning.
    return systems;
  }

  /**
   * Keeps each entry whose deliverySystem is in systems, preserving list order. For SWEDEN with
   * {DVBT} every DVBT2 entry, including the six create entries at the top, is dropped; an empty
   * systems set gives an empty list.
   */
  private static ArrayList<Mux> filterChannels(List<Mux> channels, Set<DeliverySystem> systems) {
    // Sized to the input, the most that can survive, so adding never has to grow the backing
    // array.
    ArrayList<Mux> result = new ArrayList<>(channels.size());
    // Membership uses the set's contains, so a null systems argument throws NullPointerException
    // once the list has an entry.
    for (Mux mux : channels)
      if (systems.contains(mux.deliverySystem))
        result.add(mux);

    // Entries come out in the same relative order as the constant's list.
    return result;
  }

  /**
   * Never returns null: each lookup that fails or throws falls through to the next, and the last
   * step returns _ALL_8_MHZ. The SIM's country is tried before the configured locale.
   */
  public static Country detect(Context context) {
    // Stays null unless a lookup succeeds; both successful branches return at once, so it is never
    // read after a failure.
    Country ret = null;

    // Try getting country using SIM details
    {
      // Catching Throwable means a missing telephony service, a null country string or any other
      // failure simply moves on to the locale path.
      try {
        // getSimCountryIso gives a two-letter code such as "fi", which matches the key stored from
        // getCountry, so this path finds FINLAND.
        String country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        // An empty code, as when no SIM country is known, is skipped so it does not reach
        // fromCode.
        if (!country.isEmpty()) {
          // A known code returns immediately; an unknown one, such as a country with no constant,
          // leaves ret null and falls through.
          ret = fromCode(country);
          if (ret != null) {
            return ret;
          }
        }
      } catch (Throwable e) { }
    }

    // Try getting country from the configured locale
    try {
      // Holds a three-letter code on this path, matched by the key stored from getISO3Country.
      String country;
      // Android N and later expose a locale list, so the first entry, the primary locale, is used;
      // older versions offer only the single locale field.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // For a German-Germany locale this yields "DEU", which fromCode lowercases to "deu" and
        // maps to GERMANY; a locale such as English-United States gives "USA", which has no key.
        country = context.getResources().getConfiguration().getLocales().get(0).getISO3Country();
      } else {
        // Same lookup on older releases through the single configured locale.
        country = context.getResources().getConfiguration().locale.getISO3Country();
      }

      // A locale with no country part gives an empty code, which is skipped; getISO3Country
      // throwing for an unknown country lands in the catch below instead.
      if (!country.isEmpty()) {
        // Same lookup as the SIM path, now with a three-letter code; a miss leaves ret null.
        ret = fromCode(country);
        if (ret != null) {
          return ret;
        }
      }
    } catch (Throwable e) { }

    // Reached when neither the SIM nor the locale names a country in the table, or when both
    // lookups fail; the generic 8-wide DVBT and DVBT2 list is returned.
    return Country._ALL_8_MHZ;
  }
}
