package org.cyberix.android.app.smart_home.adapters;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * StickHeaderItemDecoration - закрепленный Header Item оформление
 */

public class StickHeaderItemDecoration extends RecyclerView.ItemDecoration {

    private StickyHeaderInterface mListener;

    private int mStickyHeaderHeight;

    private int lastHeaderPos = -1;
    private View currentHeader = null;

    public StickHeaderItemDecoration(StickyHeaderInterface listener) {

        mListener = listener;
    }

    // Вызывать при отрисовке таблицы
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // В самой верхней позиции найдем Header индекс
        View topChild = parent.getChildAt(0);

        if (null == topChild) {

            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topChild);

        if (topChildPosition == RecyclerView.NO_POSITION) {

            return;
        }

        // Получим высоту Header и текущий активный Header
        int headerPos = mListener.getHeaderPositionForItem(topChildPosition);
        View currentHeader = getHeaderViewForItem(headerPos, parent);
        // The inflated header is not attached to the RecyclerView, so it must be measured and laid
        // out before getBottom() or draw(). This also sets mStickyHeaderHeight, which
        // getChildInContact reads next.
        fixLayoutSize(parent, currentHeader);
        // Рисуем текущий Header из Canvas
        // В соотвествии с положением соответствующего контакта.

        int contactPoint = currentHeader.getBottom();
        View childInContact = getChildInContact(parent, contactPoint, headerPos);

        // When the item under the header's bottom edge is itself a header, the sticky header is
        // pushed up by it instead of drawn at the top.
        if (null != childInContact && mListener.isHeader(parent.getChildAdapterPosition(childInContact))) {

            moveHeader(c, currentHeader, childInContact);

            return;
        }

        drawHeader(c, currentHeader);
    }

    // Возвращает вью Header, при необходимости создает его заново
    private View getHeaderViewForItem(int headerPos, RecyclerView parent) {

        // The header view is reused across frames. It is rebuilt only when the header position
        // changes or the listener reports new events, and setEventGone() clears that flag so the
        // next frame reuses the view.
        if (lastHeaderPos != headerPos || mListener.isNewEventsSet()) {

            //  Если есть новое событие или первое : header статус установлен

            int layout = mListener.getHeaderLayout(headerPos);

            //  Загрузим вью и событие и кэш header
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            mListener.bindHeaderData(header, headerPos);
            lastHeaderPos = headerPos;
            currentHeader = header;

            mListener.setEventGone();
        }

        return currentHeader;
    }

    // Рисуем вью header
    private void drawHeader(Canvas c, View header) {

        // save and restore keep the translation from affecting later drawing on the same canvas.
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    // Перемещаемый header
    private void moveHeader(Canvas c, View currentHeader, View nextHeader) {

        c.save();

        // Aligns the header's bottom with the next header's top. For example, a top of 40 and a
        // height of 60 give -20, so 20 px slide off the top.
        c.translate(0, nextHeader.getTop() - currentHeader.getHeight());
        currentHeader.draw(c);
        c.restore();
    }

    private View getChildInContact(RecyclerView parent, int contactPoint, int currentHeaderPos) {

        View childInContact = null;

        for (int i = 0; i < parent.getChildCount(); i++) {

            View child = parent.getChildAt(i);

            int adjustment = 0;

            if (currentHeaderPos != i) {

                boolean isHeader = mListener.isHeader(parent.getChildAdapterPosition(child));

                if (isHeader) {

                    // Other headers count as if they had the sticky header's height. For example,
                    // a sticky height of 60 and a child height of 48 add 12 to the bottom, and
                    // this applies only below the top edge.
                    adjustment = mStickyHeaderHeight - child.getHeight();
                }
            }

            int childBottom;

            if (child.getTop() > 0) {

                childBottom = child.getBottom() + adjustment;
            } else {

                childBottom = child.getBottom();
            }

            // Takes the first child spanning the contact point (top <= point < bottom) and returns
            // null if none does.
            if (childBottom > contactPoint && child.getTop() <= contactPoint) {

                // Мы нашли элемент, касающийся нижней границы Header
                childInContact = child;

                break;
            }
        }

        return childInContact;
    }

    private void fixLayoutSize(ViewGroup parent, View view) {

        // The width matches the RecyclerView exactly and the height is unbounded, so the header
        // keeps its own height. Paddings go to getChildMeasureSpec.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(
                widthSpec,

                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width
        );
        int childHeightSpec = ViewGroup.getChildMeasureSpec(
                heightSpec,

                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height
        );

        view.measure(childWidthSpec, childHeightSpec);
        // The header is laid out at the origin, and its measured height is stored as
        // mStickyHeaderHeight.
        view.layout(0, 0, view.getMeasuredWidth(), mStickyHeaderHeight = view.getMeasuredHeight());
    }

    public interface StickyHeaderInterface {

        // Указание Flag если в каком-то событии - изменение header требуется перевызов установки данных
        boolean isNewEventsSet();
        void setEventGone();
        // Получаем положение header для каждого item
        // Положение каждого Item
        // Если не Item - вернет предыдущий header
        int getHeaderPositionForItem(int itemPosition);

        // Получаем header для представления
        // Обработка расположения
        int getHeaderLayout(int headerPosition);

        // Устанавливаем данные header для просмотра
        void bindHeaderData(View header, int headerPosition);

        // Если текущий id является header
        boolean isHeader(int itemPosition);
    }
}
