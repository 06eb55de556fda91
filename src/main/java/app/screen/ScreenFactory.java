package app.screen;

import com.zenlaro.client.android.app.R;

import app.dispatch.AppConfig;
import app.dispatch.StartupDelegate;
import app.questions.QuestionViewObserver;
import app.ui.util.ScreenSize;
import events.Model;
import sidebar.ScreenArgs;

import java.util.Objects;

public class ScreenFactory {
    public final AppConfig config;
    public final QuestionViewObserver navigator;
    public byte mode;
    public StartupDelegate callback;

    public ScreenFactory(AppConfig config, QuestionViewObserver navigator) {
        this.navigator = navigator;
        this.config = config;
        Objects.requireNonNull(config);
        this.mode = 0;
    }

    /**
     * Maps the screen type to a screen class. Type 10 uses the grid layout only in mode 2, and
     * unknown types fall back to SynevelLinearScreen. Each screen takes the model of the states
     * that name its type: 4 an Item (sync progress), 5 a Record (sync result), 6 a Selectable
     * (info), 7 a Block (options).
     */
    public BaseScreen create(int screenType, Model model, ScreenSize size, ScreenArgs settings) {
        return 1 == screenType ? new MainMenuCategoryScreen(size, this.config, this.callback, settings) : 10 == screenType ? (this.mode == 2 ? new SynevelComplexGridScreen(size, R.layout.synevel_screen, this.config, this.callback, this.navigator, settings) : new SynevelComplexLinearScreen(size, R.layout.synevel_screen, this.config, this.callback, this.navigator, settings)) : (21 == screenType ? new DialogScreen(this.config, this.callback) : (9999 == screenType ? new ErrorScreen(this.config, this.callback) : (4 == screenType ? new SyncStatusScreen(this.config, this.callback) : (5 == screenType ? new SyncScreen(this.config, this.callback) : (6 == screenType ? new InfoScreen(this.config, this.callback, settings) : (7 == screenType ? new OptionScreen(this.config, this.callback, settings) : new SynevelLinearScreen(size, R.layout.synevel_screen, this.config, this.callback, this.navigator, settings)))))));
    }
}
