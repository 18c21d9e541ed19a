package org.cyberix.android.iotapi.entity.account;

import java.io.Serializable;

/**
 * Класс хранящий информацию об аккаунте
 */
public class AccountData implements Serializable {
    /** номер аккаунта в биллинге */
    public String   accountNumber;
    /** возможно ли добавление домов */
    public boolean    canCreateHouses;
    /** возможно ли добавление контроллеров */
    public boolean    canAddControllers;
    /** макс. количество домов */
    public int      maxHouses;
    /** макс. количество контроллеров */
    public int      maxControllers;
    /** баланс */
    public int      accountBalance;
    /** регион */
    public String   regionName;
    /** временный пользователь */
    public boolean  temporary;
}
