/*
 * Routes the game's menu screens through one shared object: a static table of every MenuScreen,
 * searched by id, plus a single instance holding a ScreenController panel and the menu currently
 * shown. Panel work such as setup, resize, busy checks, finishing and pausing is forwarded to the
 * panel. Menu work is forwarded to a menu found with findMenu: open builds a menu's list, submit
 * passes committed text to a menu and then rebuilds the current one, and dispatch hands a
 * parameter to the current menu. Class initialisation must set up the table before the static
 * block reads from it.
 */
package unnamed;

public final class ChatInput
		extends Callback {
	// Every menu screen of the game, looked up by id through findMenu
	private static final MenuScreen[] menuItems = {
			new GameMenu(0, -2,
					"\u025a\u025bМИР|\u025c\u025dЧАТ|\u025e\u025fГЕРОЙ|\u0260\u0261ИНВЕНТАРЬ|\u0262\u0263БОНУСЫ|\u0264\u0265НАСТРОЙКИ"),
			new GameMenu(71, 0,
					"Помощь|Информация|Подпись|Шрифт чата|Расширенный интерфейс|Компас|Миникарта|Отказ от сделок|Отказ от нападений|Отказ от группы|Авто-вход|Сменить пароль|Выход из игры"),
			new GameMenu(36, 0, "Карта|Сделки|Соседи|Цитадели|Клан|Отряд|Рынок|Записи боёв|Турнир|Подопечные"),
			new MainMenu(1, -1, "Начать игру|Продолжить игру|Забыл пароль|Завершить игру"),
			new SocialMenu(58, 0, "Общий чат|Чат клана|Чат отряда|Приват|Друзья|Игнор|Молчанка"),
			new SocialMenu(59, 58, ""), new SocialMenu(90, 58, ""), new SocialMenu(216, 58, ""),
			new SocialMenu(218, 216, ""), new SocialMenu(217, 216, ""),
			new SocialMenu(91, 90, ""), new HeroMenu(2, 1, new String[0]),
			new CrystalShop(37, 0,
					"+\u027e\u027fКристаллы|+\u027e\u027fКристаллы (все виды оплаты, все страны - xsolla.com)|+\u027e\u027fКристаллы (прочие способы - nextpay.ru)|Золото|Переобучение|Премиум|Безопасность|Вместимость|Смена расы|Смена пола|Смена имени питомца"),
			new CrystalShop(92, 37, ""),
			new ProfileMenu(4, 0, "Качества|Умения|Квесты|Фотографии"),
			new CrystalShop(82, 37, "\u033e\u033fМужской|\u033c\u033dЖенский"),
			new CrystalShop(85, 37, ""), new CrystalShop(228, 37, ""), new CrystalShop(230, -2, ""),
			new CrystalShop(231, -2, ""), new CommandMenu(70, 36, ""),
			new CommandMenu(63, 36, "О герое|Изучить|Пригласить в отряд|Напасть|Приват|Торговать|Фотографии"),
			new CommandMenu(40, -2, ""),
			new TournamentMenu(86, 36, "Рейтинг|Заявка"),
			new TournamentMenu(39, 86, new String[0]),
			new ClanMenu(48, 36,
					"\u027e\u027fСоздать клан|О нас|Добавить иконку|Соклановцы|Заявки|Казна|Пополнить казну|События|Покинуть клан|Все кланы Предела"),
			new ClanMenu(80, 48, new String[0]), new ClanMenu(81, 80, new String[0]),
			new ClanMenu(51, 48, new String[0]),
			new ClanMenu(94, 36, new String[0]), new ClanMenu(95, 94, new String[0]),
			new FriendMenu(55, 51,
					"\u027e\u027fК другу!|Дать из казны|Торговать|Выгнать|Звания|Переходы|Бои с монстрами|Бои с героями|Отдать власть!|Это ты"),
			new FriendMenu(57, 55, ""), new ListScreen(87, 36, new String[0]),
			new SquadMemberMenu(88, 87, "Выгнать|Сделать лидером|Покинуть отряд"),
			new FightListMenu(64, 36, new String[0]), new ServerInfoMenu(43, 36, new String[0]),
			new ItemMenu(7, 4, new String[0]),
			new Selection(8, 7, new String[] {
					"Изучить"
			}),
			new MarketScreen(100, 36, "Предложения|Твои товары|События|Поиск"),
			new MarketScreen(103, 100, "Продажи|Возвраты|Покупки"),
			new MarketScreen(101, 100, ""), new MarketScreen(102, 100, ""), new MarketScreen(104, 100, ""),
			new PetTrainingScreen(5, 0, ""), new PetTrainingScreen(10, 5, ""),
			new PetTrainingScreen(11, 10,
					"Надеть|Снять|Использовать|Заточить|Перековать|Открыть|Открыть до предела|Призвать|Обучить|Дать образ|Починить|Выставить на рынок|Сбыть"),
			new PetTrainingScreen(207, 11, ""),
			new PetTrainingScreen(97, 11,
					"Бег|Притягивание|Отдача|Усиление от союзников|Заморозка|Поджог|Дистанция|Здоровье"),
			new ShopScreen(19, 71, ""),
			new ShopScreen(60, 59, "5 минут|10 минут|1 час|3 часа"),
			new ShopScreen(61, 71, "Малый|Средний|Большой"),
			new ShopScreen(206, 71, "Всегда|При остановке|Никогда"),
			new ShopScreen(236, 71, "Всегда|Только текст|Только значки|Никогда"),
			new ShopScreen(66, 37, ""), new ShopScreen(67, 4, ""), new ShopScreen(52, 63, ""),
			new ShopScreen(68, 67, ""), new ShopScreen(215, 48, ""),
			new ShopScreen(69, 67, "Посмотреть|Переименовать|Удалить"),
			new ShopScreen(190, -2, ""), new ShopScreen(191, 190, ""), new ShopScreen(196, -2, ""),
			new ShopScreen(199, -2, ""), new ShopScreen(200, 4, ""),
			new ShopScreen(235, -2, "Следить|Отказаться"),
			new ShopScreen(226, -2, "Оценить|Позже"),
			new ShopScreen(227, -2, "Поделиться|Отлично!"),
			DealMenu.instance
	};
	/**
	 * Receives every panel call this class forwards; it is created in the constructor, so it is
	 * never null afterwards.
	 */
	public ScreenController panel;
	/**
	 * Read by dispatch and submit, which both do nothing with it while it is null.
	 */
	public MenuScreen currentMenu;
	/**
	 * Created during class initialisation, after menuItems is filled and before the static block
	 * runs; the constructor does not touch the menu table.
	 */
	public static ChatInput instance = new ChatInput();

	// The settings menu 71 shows for its items 3 to 5 the items of the menus that set them.
	static {
		// Java runs static initialisers in the order they appear, so this block depends on the
		// menuItems declaration coming first; moved above it, findMenu would read a null array. An
		// id with no matching menu makes itemsOf throw, which fails class initialisation.
		Labels.difficultyLabels = itemsOf(61);
		Labels.gradeLabels = itemsOf(206);
		Labels.rankLabels = itemsOf(236);
	}

	/**
	 * Copies a menu's source item vector into a new String array of exactly its size, so the
	 * labels keep their own array and keep the menu's order.
	 */
	private static String[] itemsOf(final int menuId) {
		final java.util.Vector source = findMenu(menuId).sourceItems;
		final String[] items = new String[source.size()];
		source.copyInto(items);
		return items;
	}

	public final void setup(final Font2 normalFont, final Font2 threeColorFont, final boolean full, final int loadX,
			final int loadY, final int loadMaxX, final int loadMaxY, final int loadFactor) {
		this.panel.setup(normalFont, threeColorFont, full, loadX, loadY, loadMaxX, loadMaxY, loadFactor,
				this);
	}

	public final void resize(final int loadStartX, final int loadStartY, final boolean load) {
		this.panel.resize(loadStartX, loadStartY, load);
	}

	public final void leave() {
		// Without a player nothing is stopped, including BattleNetThread; with one, collecting
		// stops before the network thread does.
		if (GameClient.player != null) {
			GameClient.player.stopCollecting();
			BattleNetThread.stop();
		}
	}

	public final void pause() {
		if (GameClient.player != null) {
			GameClient.player.pause();
		}
	}

	/**
	 * Passes the requested id to the menu it found, with false where submit passes true. An
	 * unknown id gives a null menu here, and the exception reaches the caller, unlike in submit.
	 */
	public final void open(final int menuId) {
		MenuScreen menu;
		(menu = findMenu(menuId)).buildList(menuId, false);
	}

	public final boolean isBusy() {
		return this.panel.isBusy();
	}

	/**
	 * Marks client state changed before opening the text input, which MessageInput clears when it
	 * closes; the input always gets 0 as its first argument and false for its boolean.
	 */
	public static void sendInput(final String name, final String version, final int x, final int y,
			final int defaultY) {
		GameClient.isChanged = true;
		GameClient.selectScreen.open(0, name, version, x, y, false, defaultY);
	}

	/**
	 * Any exception, including the NullPointerException from an unknown menuId, is printed and
	 * swallowed, so a failed submit leaves the UI running. The re-select of currentMenu is skipped
	 * when onCommitText throws.
	 */
	public final void submit(final int menuId, final int param, final boolean flag, final String text) {
		try {
			findMenu(menuId).onCommitText(param, flag, text);
			// Re-selects the current item (menu) after the commit so the current screen reflects
			// whatever onCommitText changed, a list in place; skipped before any menu is current.
			if (this.currentMenu != null) {
				this.currentMenu.buildList(this.currentMenu.menuId, true);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans menus in table order and, within each menu, its itemIds in order, so the first menu
	 * listing the id wins if two list it. Any id that no menu lists returns null only after every
	 * menu has been checked, so the cost grows with the total number of ids.
	 */
	public static MenuScreen findMenu(final int menuId) {
		for (int i = 0; i < menuItems.length; ++i) {
			int[] items;
			for (int j = 0; j < (items = menuItems[i].itemIds).length; ++j) {
				if (items[j] == menuId) {
					return menuItems[i];
				}
			}
		}

		return null;
	}

	public final void finish() {
		this.panel.finish();
	}

	public final void suspend() {
		// Only sets the panel's paused flag; the current menu and the player are left alone,
		// unlike pause, which acts on the player.
		this.panel.paused = true;
	}

	public final void resume() {
		this.panel.paused = false;
	}

	public final void dispatch(final int param) throws Exception {
		// Before any menu is current, dispatch ignores the parameter instead of failing.
		// Exceptions from executeMode are not caught here and reach the caller.
		if (this.currentMenu == null) {
			return;
		}

		this.currentMenu.executeMode(param);
	}

	/**
	 * Starts with no current menu, so dispatch and the rebuild in submit do nothing until
	 * currentMenu is assigned.
	 */
	public ChatInput() {
		this.panel = new ScreenController();
		this.currentMenu = null;
	}
}
